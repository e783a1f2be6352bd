package co.ralravik.cryptovault.api.config;

/**
 * Where the configuration settings are kept.
 */
public enum ConfigSource {
	/**
	 * The two places the settings can come from: an application folder or AWS Secrets Manager.
	 */
	APP_FOLDER, AWS_SECRETS_MANAGER
}

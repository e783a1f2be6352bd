package co.ralravik.cryptovault.api;

import co.ralravik.cryptovault.api.config.ConfigSource;

/**
 * Configuration settings provider for source AWS Secrets Manager.
 * <p>
 * <br>
 * The following ${link #getSource()} settings are used:</br>
 * <ul>
 * <li>{@link #getRegion()}</li>
 * <li>{@link #getDbSecretName()}</li>
 * <li>{@link #getInstallPassSecretName()}</li>
 * @category API
 */
public class AWSSecretsManagerConfiguration implements ConfigurationProvider {
	private final static ConfigSource source = ConfigSource.AWS_SECRETS_MANAGER;
	private String region;
	private String dbSecretName;
	private String installPassSecretName;

	/**
	 * Create new configuration settings for source AWS Secrets Manage.
	 * @param region AWS region.
	 * @param dbSecretName Database connection credentials stored in AWS Secrets Manager.
	 * @param installPassSecretName Overall credentials used to encrypt internal secrets are stored in AWS Secrets Manager.
	 */
	public AWSSecretsManagerConfiguration(String region, String dbSecretName, String installPassSecretName) {
		this.region = region;
		this.dbSecretName = dbSecretName;
		this.installPassSecretName = installPassSecretName;
	}

	/**
	 * Get the source for configuration settings.
	 * @return Configuration source for AWS Secrets Manager.
	 */
	@Override
	public ConfigSource getSource() {
		return source;
	}

	/**
	 * Get the AWS region.
	 * @return AWS region.
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * Get the database connection credentials stored in AWS Secrets Manager.
	 * @return Database connection credentials stored in AWS Secrets Manager.
	 */
	public String getDbSecretName() {
		return dbSecretName;
	}

	/**
	 * Get the overall credentials used to encrypt internal secrets are stored in AWS Secrets Manager.
	 * @return Overall credentials used to encrypt internal secrets are stored in AWS Secrets Manager.
	 */
	public String getInstallPassSecretName() {
		return installPassSecretName;
	}
}

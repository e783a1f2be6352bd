package co.ralravik.cryptovault.api;

import co.ralravik.cryptovault.api.config.ConfigSource;

/**
 * Provides CryptoVault configuration settings to the client application.
 * <p>
 * <br>
 * The following configuration settings providers are implemented:</br>
 * <ul>
 * <li>{@link AWSSecretsManagerConfiguration}</li>
 * <li>{@link AppFolderConfiguration}</li>
 * </ul>
 * @category API
 */
public interface ConfigurationProvider {
    /**
     * Get source of the configuration settings.
     * @return Source of the configuration settings.
     */
    ConfigSource getSource();
}

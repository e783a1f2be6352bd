package co.ralravik.cryptovault.api;

import co.ralravik.cryptovault.api.config.ConfigSource;

/**
 * Configuration settings provider for source Folder.
 *
 * @category API
 */
public class AppFolderConfiguration implements ConfigurationProvider {
    private final static ConfigSource source = ConfigSource.APP_FOLDER;
    private String appFolder;

    /**
     * Create new configuration provider for <b><code>AppFolderConfiguration(String)</code></b>
     * @param appFolder Folder where the application configurations are found.
     */
    public AppFolderConfiguration(String appFolder) {
        this.appFolder = appFolder;
    }

    /**
     * Get the source for configuration settings.
     * @return Configuration source APP_FOLDER.
     */
    @Override
    public ConfigSource getSource() { return source; }

    /**
     * Get folder of the application configurations.
     * @return The application configurations folder.
     */
    public String getAppFolder() {
        return appFolder;
    }
}

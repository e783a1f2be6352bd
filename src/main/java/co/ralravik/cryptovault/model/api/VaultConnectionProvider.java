/*
 * Opens the vault database and loads the installation secret once, at construction, from a
 * properties file in the application folder or from two AWS Secrets Manager secrets, as the
 * configuration's source decides. It requires a URL and a secret, opens a JDBC connection source
 * and creates each missing model table. The fields are set only after every step succeeds. The
 * getters return that one shared source and a new copy of the secret's UTF-8 bytes.
 */
package co.ralravik.cryptovault.model.api;

import co.ralravik.cryptovault.api.AWSSecretsManagerConfiguration;
import co.ralravik.cryptovault.api.AppFolderConfiguration;
import co.ralravik.cryptovault.api.ConfigurationProvider;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.api.config.AWSSecretsManagerProvider;
import co.ralravik.cryptovault.model.CertificateRevocationList;
import co.ralravik.cryptovault.model.CommandRecord;
import co.ralravik.cryptovault.model.ConfigurationProperty;
import co.ralravik.cryptovault.model.KeyStorage;
import co.ralravik.cryptovault.model.License;
import co.ralravik.cryptovault.util.messages.DatabaseErrorMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.ConfigurationErrorMessages;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.misc.IOUtils;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * The vault database and installation secret named by a configuration: the settings file of an application folder,
 * or two secrets of AWS Secrets Manager. The tables of the model classes are created where missing.
 */
public final class VaultConnectionProvider implements ConnectionProvider {

	/** The settings file of an application folder: jdbc.url, jdbc.user, jdbc.password and install.secret. */
	public static final String SETTINGS_FILE = "cryptovault.properties";

	/**
	 * Tables are created in this order at each construction. A class added here gets its table on
	 * the next start. A table that already exists is left as it is.
	 */
	private static final Class<?>[] TABLES = { KeyStorage.class, License.class, CertificateRevocationList.class,
			CommandRecord.class, ConfigurationProperty.class };

	/**
	 * This is the single source opened in the constructor, with every table in TABLES ensured
	 * before it is stored.
	 */
	private final ConnectionSource source;

	/**
	 * The installation secret as UTF-8 bytes, kept private so that getSecret can hand out copies.
	 */
	private final byte[] secret;

	public VaultConnectionProvider(final ConfigurationProvider configuration) throws CryptoVaultException {
		final String url;
		final String user;
		final String password;
		final String installSecret;
		// APP_FOLDER reads the settings file; every other source goes to the default branch and is
		// treated as an AWS Secrets Manager configuration.
		switch (configuration.getSource()) {
			case APP_FOLDER: {
				final Properties settings = new Properties();
				// The settings file is resolved inside the configured application folder, as
				// appFolder/cryptovault.properties.
				final File file = new File(((AppFolderConfiguration) configuration).getAppFolder(), SETTINGS_FILE);
				// The stream is closed by try-with-resources. A missing or unreadable file becomes
				// I/O error 300 before any database work starts.
				try (InputStream in = new FileInputStream(file)) {
					settings.load(in);
				} catch (final IOException e) {
					throw new CryptoVaultException(e, ErrorMessages.ioError());
				}
				// Properties.getProperty gives null for an absent key. Only url and install.secret
				// are checked below, so user and password may reach JDBC as null.
				url = settings.getProperty("jdbc.url");
				user = settings.getProperty("jdbc.user");
				password = settings.getProperty("jdbc.password");
				installSecret = settings.getProperty("install.secret");
				break;
			}
			default: {
				final AWSSecretsManagerConfiguration aws = (AWSSecretsManagerConfiguration) configuration;
				final AWSSecretsManagerProvider provider = new AWSSecretsManagerProvider(aws);
				// The database secret is read as a map holding the url, username and password
				// keys.
				final Map<String, Object> database = provider.getAWSSecret(aws.getDbSecretName());
				url = (String) database.get("url");
				user = (String) database.get("username");
				password = (String) database.get("password");
				// The installation secret comes from a second secret, under its "secret" key.
				installSecret = (String) provider.getAWSSecret(aws.getInstallPassSecretName()).get("secret");
				break;
			}
		}
		// Only the URL and the secret are required. If either is absent, the constructor fails
		// with code 500 before any connection is opened.
		if (url == null || installSecret == null) {
			throw new CryptoVaultException(ConfigurationErrorMessages.secretRetrievalError());
		}
		// Declared outside the try so that the catch can close a source that opened but then
		// failed during table creation.
		ConnectionSource opened = null;
		try {
			opened = new JdbcConnectionSource(url, user, password);
			for (final Class<?> table : TABLES) {
				TableUtils.createTableIfNotExists(opened, table);
			}
		} catch (final SQLException e) {
			// Closing quietly keeps a failure while closing from hiding the SQLException, which is
			// reported as code 800.
			IOUtils.closeQuietly(opened);
			throw new CryptoVaultException(e, DatabaseErrorMessages.databaseError());
		}
		// Assigned only here, after the connection and all tables succeeded, so a failed
		// construction leaves no half-built provider.
		this.source = opened;
		// For example, a secret of "é" gives two bytes.
		this.secret = installSecret.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public ConnectionSource getConnectionSource() {
		// Every call returns the same instance.
		return this.source;
	}

	@Override
	public byte[] getSecret() {
		// Returns a copy, so a caller can wipe its array without changing the stored secret.
		return this.secret.clone();
	}
}

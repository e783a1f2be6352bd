package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.CryptoMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchProviderException;

/**
 * Creates key stores, and reads the encrypted PKCS#12 containers that {@link VaultStore#store} writes: a Java
 * KeyStore in JCE mode, a {@link VaultKeyStore} otherwise.
 */
public final class EncryptedContainerReader {

	/** Stops the key store loops after their first entry when set; off by default. */
	public static boolean flowGuard = false;

	private EncryptedContainerReader() {
	}

	/** A new, empty key store. */
	public static VaultStore createStore(final CryptoConfig config, final char[] password) throws CryptoVaultException {
		// A null stream makes KeyStore.load create an empty store. The lightweight store needs no
		// password until it is written.
		return config.isJceEnabled() ? new KeyStoreWrapper(config, loadKeyStore(config, null, password)) : new VaultKeyStore(config);
	}

	/** The key store that a container holds, opened with its password. */
	public static VaultStore openStore(final CryptoConfig config, final byte[] container, final char[] password)
			throws CryptoVaultException {
		// In JCE mode the password opens the container here. Otherwise VaultKeyStore checks the
		// MAC and decrypts the bags.
		return config.isJceEnabled() ? new KeyStoreWrapper(config, loadKeyStore(config, new ByteArrayInputStream(container), password))
				: new VaultKeyStore(config, container, password);
	}

	private static KeyStore loadKeyStore(final CryptoConfig config, final InputStream in, final char[] password)
			throws CryptoVaultException {
		try {
			// Without a provider name, the first installed provider that offers PKCS12 is used.
			final KeyStore keyStore = config.getJceProviderName() == null ? KeyStore.getInstance("PKCS12")
					: KeyStore.getInstance("PKCS12", config.getJceProviderName());
			keyStore.load(in, password);
			return keyStore;
		} catch (final NoSuchProviderException e) {
			throw new CryptoVaultException(e, CryptoMessages.unknownProvider(config.getJceProviderName()));
		} catch (final IOException e) {
			// KeyStore.load reports a wrong password as IOException, so every IOException here is
			// reported as an unrecoverable key.
			throw new CryptoVaultException(e, SecurityErrorMessages.keyNotRecoverable());
		} catch (final GeneralSecurityException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreError());
		}
	}
}

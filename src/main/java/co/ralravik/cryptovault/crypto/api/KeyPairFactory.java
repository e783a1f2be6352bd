/*
 * Generates a JCA key pair for the configured key algorithm, through the configured provider when
 * one is named, and wraps the private and public halves.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.CryptoConfig;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Generates key pairs of the configured key algorithm.
 */
public final class KeyPairFactory {

	private KeyPairFactory() {
	}

	public static KeyPairHolder createJceKeyPair(final CryptoConfig config) throws GeneralSecurityException {
		final KeyPairGenerator generator = config.getJceProviderName() == null
				? KeyPairGenerator.getInstance(config.getKeyAlgorithm())
				: KeyPairGenerator.getInstance(config.getKeyAlgorithm(), config.getJceProviderName());
		// The generator is never initialised, so the key size and parameters are the provider's
		// defaults for that algorithm.
		final KeyPair pair = generator.generateKeyPair();
		return new KeyPairHolder(new JcaPrivateKeyWrapper(pair.getPrivate()), new PublicKeyWrapper(pair.getPublic()));
	}
}

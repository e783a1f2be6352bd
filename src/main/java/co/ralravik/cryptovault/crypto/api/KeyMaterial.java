package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;

/**
 * Key material held by the library.
 */
public interface KeyMaterial {

	/**
	 * Without KeyHolder, CipherFactory builds the cipher key from these bytes.
	 */
	byte[] getEncoded() throws CryptoVaultException;

	void clear();

	byte[] getRawKey();
}

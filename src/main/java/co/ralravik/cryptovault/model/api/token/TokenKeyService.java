package co.ralravik.cryptovault.model.api.token;

import co.ralravik.cryptovault.api.CryptoVaultException;

public interface TokenKeyService {

	/**
	 * Lists the keys of the token provider.
	 * @throws CryptoVaultException
	 */
	public String[] listProviderKeys() throws CryptoVaultException;

	/**
	 * Fetches the certificate of a token key.
	 * @param 	alias the key alias to fetch
	 * @throws CryptoVaultException
	 */
	public String fetchTokenKeyCertificate(final String alias) throws CryptoVaultException;

	/**
	 * Creates a keystore from the given key parts, joined into one value.
	 * @param 	alias the key alias
	 * @param 	sourceKeyParts the key parts
	 * @throws	CryptoVaultException
	 */
	public void createKeystoreFromParts(final String alias, final String[] sourceKeyParts) throws CryptoVaultException;

	/**
	 * Generates a CSR for the given key alias.
	 * @param 	alias the key alias
	 * @throws	CryptoVaultException
	 */
	public String generateCsr(final String alias) throws CryptoVaultException;

	/**
	 * Imports a certificate response for the given key alias.
	 * @param 	alias the key alias
	 * @param 	certificateResponse the certificate response
	 * @throws CryptoVaultException
	 */
	public void importCertificate(final String alias, final byte[] certificateResponse) throws CryptoVaultException;


	/**
	 * Deletes the keystore of the given key.
	 * @param 	alias the key alias to remove
	 * @throws CryptoVaultException
	 */
	public void removeKeystore(final String alias) throws CryptoVaultException;

	/**
	 * Sets the PIN property for the given key alias.
	 * @param 	alias the key alias
	 * @param 	pin the PIN
	 * @throws CryptoVaultException
	 */
	public void setPinProperty(final String alias,final char[] pin) throws CryptoVaultException;

}

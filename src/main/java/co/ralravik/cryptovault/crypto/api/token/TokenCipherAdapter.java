/*
 * Presents the native token decryptor as a CipherEngine. Building an adapter opens the shared
 * connector with the key's value, and doFinal(input) decrypts the whole input in one native call.
 * update and the no-argument doFinal return null and never touch the connector.
 */
package co.ralravik.cryptovault.crypto.api.token;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CipherEngine;

public class TokenCipherAdapter implements CipherEngine {

	
	private TokenCipherConnector connector;
	
	public TokenCipherAdapter(final TokenKey key) throws CryptoVaultException {
		connector = TokenCipherConnector.getInstance();
		connector.init(key.getKeyValue());
	}

	@Override
	public byte[] update(final byte[] input, final int inOffset, final int inLength) {
		// NO-OP
		return null;
	}

	@Override
	public byte[] doFinal(final byte[] input) throws CryptoVaultException {
		return connector.decrypt(input);
	}

	@Override
	public int getBlockSize() {
		return 0;
	}

	@Override
	public byte[] doFinal() throws CryptoVaultException {
		// NO-OP
		return null;
	}
}

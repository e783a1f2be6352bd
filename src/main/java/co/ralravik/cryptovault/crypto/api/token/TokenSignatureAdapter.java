/*
 * Exposes the native token signer as a Checksum. Building an adapter opens the shared
 * TokenSignatureConnector with the key value and a fixed alias. update and updateFromStream push
 * bytes to the connector, finish asks native code for the signature, and verify is handed to the
 * connector. All adapters use one connector object, so their calls reach the same native bridge.
 */
package co.ralravik.cryptovault.crypto.api.token;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.Checksum;

import java.io.ByteArrayOutputStream;

public class TokenSignatureAdapter implements Checksum {

	private TokenSignatureConnector connector;
	private TokenKey key;
	/**
	 * Alias sent to the connector's init together with the key value.
	 */
	private static final String alias = decode("");
	
	
	public TokenSignatureAdapter(final TokenKey priKey, final boolean forSigning) throws CryptoVaultException {
		key = priKey;
		// Calls init on the shared connector every time an adapter is built, before any update can
		// run.
		connector = TokenSignatureConnector.getInstance();
		connector.init(key.getKeyValue(), alias);
	}

	// Reverses the XOR masking of the string constants.
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			final int mask;
			switch (index % 5) {
				case 0:
					mask = 92;
					break;
				case 1:
					mask = 41;
					break;
				case 2:
					mask = 3;
					break;
				case 3:
					mask = 122;
					break;
				default:
					mask = 1;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public byte[] finish() throws CryptoVaultException {
		return connector.getSignatureBytes();
	}

	@Override
	public boolean verify(final byte[] sourceBytes) throws CryptoVaultException {
		return connector.verify(sourceBytes);
	}

	@Override
	public void update(final byte[] input, final int inOffset, final int inLength) throws CryptoVaultException {
		connector.update(input, inOffset, inLength);
	}
	
	public void updateFromStream(final ByteArrayOutputStream inputStream) throws CryptoVaultException {
		// toByteArray copies the stream's whole contents, and the copy is sent from offset 0. A
		// 10-byte stream gives update(copy, 0, 10), and the stream itself keeps its bytes.
		final byte[] byteArray = inputStream.toByteArray();
		connector.update(byteArray, 0, byteArray.length);
	}
}

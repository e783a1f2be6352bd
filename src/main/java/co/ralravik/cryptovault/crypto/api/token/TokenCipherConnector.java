/*
 * Bridges Java to a native decryption library through one shared instance. The constructor loads
 * the library, init opens the token for a key id and caches the block size it reports, decrypt
 * passes whole buffers to native code, and close releases the token. Every exception from native
 * code is rethrown as a CryptoVaultException that carries the native message.
 */
package co.ralravik.cryptovault.crypto.api.token;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

/**
 * This class implements a low level bridge with the native code that provides the actual decryption support.
 * 
 */
public class TokenCipherConnector {


	/**
	 * Stays 0 until init succeeds, then holds the block size reported by native code.
	 */
	private int blockSize;
	/**
	 * Created lazily by getInstance, so the library load in the constructor runs only when the
	 * first instance is built.
	 */
	private static TokenCipherConnector instance;
	
	private native void initDecryptToken(String keyId) throws Exception;
	private native byte[] decryptToken(byte[] data) throws Exception;
	private native void closeDecryptToken() throws Exception;
	private native int getBlockSizeToken() throws Exception;

	/**
	 * System.loadLibrary maps this bare name to the platform's file name, for example lib<name>.so
	 * on Linux or <name>.dll on Windows.
	 */
	private static final String libraryName = decode("\007_/f\016\013[7c\026\020Y9}\037\n");

	private TokenCipherConnector() throws CryptoVaultException {
		super();
		blockSize = 0;

		try {
			// A SecurityException and an UnsatisfiedLinkError both become the same "library not
			// loaded" CryptoVaultException. Callers therefore see one checked failure, whatever
			// stopped the load.
			System.loadLibrary(libraryName);
		}
		catch (final SecurityException sx) {
			throw new CryptoVaultException(sx, SecurityErrorMessages.nativeLibraryNotLoaded());
		}
		catch (final UnsatisfiedLinkError ux) {
			throw new CryptoVaultException(ux, SecurityErrorMessages.nativeLibraryNotLoaded());
		}
	}

	// Reverses the XOR masking of the string constants.
	private static String decode(final String encoded) {
		// Same position-cycled XOR as elsewhere, but with this class's own set of five masks.
		final char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			final int mask;
			switch (index % 5) {
				case 0:
					mask = 100;
					break;
				case 1:
					mask = 45;
					break;
				case 2:
					mask = 86;
					break;
				case 3:
					mask = 22;
					break;
				default:
					mask = 122;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public static TokenCipherConnector getInstance() throws CryptoVaultException {
		if (null == instance) {
			instance = new TokenCipherConnector();
		}
		return instance;
	}
	
	public byte[] decrypt(final byte[] input) throws CryptoVaultException {
		try {
			return decryptToken(input);
		}
		catch (final Exception ex) {
			throw new CryptoVaultException(ex, SecurityErrorMessages.nativeOperationFailed(ex.getMessage()));
		}
	}

	public void init(final String keyId) throws CryptoVaultException {
		try {
			initDecryptToken(keyId);
			// The block size is read only after initDecryptToken returns. If init throws,
			// blockSize keeps its previous value, which is 0 on a fresh instance.
			blockSize = getBlockSizeToken();
		}
		catch (final Exception ex) {
			throw new CryptoVaultException(ex, SecurityErrorMessages.nativeOperationFailed(ex.getMessage()));
		}
	}
	
	public void close() throws CryptoVaultException {
		try {
			closeDecryptToken();
		}
		catch (final Exception ex) {
			throw new CryptoVaultException(ex, SecurityErrorMessages.nativeOperationFailed(ex.getMessage()));
		}
	}

	public int getBlockSize() {
		return blockSize;
	}
}

/*
 * Bridges Java to a native signing library through one lazily created shared instance. The
 * constructor loads the library, init opens the token for a key id and alias, update streams
 * chunks of data, getSignatureBytes returns the signature and close releases the token. Native
 * failures are rethrown as CryptoVaultException. update reports them with the generic crypto
 * failure message; the other calls use the native exception's message.
 */
package co.ralravik.cryptovault.crypto.api.token;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.CodecUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.util.Arrays;

/**
 * This class implements a low level bridge with the native code that provides the actual signature support.
 * 
 */
public class TokenSignatureConnector {


	/**
	 * Created on the first getInstance call and reused afterwards, so the library load happens
	 * once.
	 */
	private static TokenSignatureConnector instance;

	/**
	 * Strings built when the class loads. Index 3 names the native library, and the others are
	 * assertion messages for update.
	 */
	private static final String[] constants = { decode(""), decode(""), decode(""), decode("(+a/M$/y*U?-w4\\%") };

	private native void initToken(final String keyId, final String alias) throws Exception;
	private native void updateToken(final byte[] input, final int inLength) throws Exception;
	private native byte[] getSignatureBytesToken() throws Exception;
	private native void closeToken() throws Exception;

	private TokenSignatureConnector() throws CryptoVaultException {
		super();
		try {
			// A SecurityException or UnsatisfiedLinkError from this load becomes the same "library
			// not loaded" CryptoVaultException.
			System.loadLibrary(constants[3]);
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
		// Position-cycled XOR with this class's own five masks; index 7 uses the same mask as
		// index 2.
		final char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			final int mask;
			switch (index % 5) {
				case 0:
					mask = 75;
					break;
				case 1:
					mask = 89;
					break;
				case 2:
					mask = 24;
					break;
				case 3:
					mask = 95;
					break;
				default:
					mask = 57;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	public static TokenSignatureConnector getInstance() throws CryptoVaultException {
		if (null == instance) {
			instance = new TokenSignatureConnector();
		}
		return instance;
	}

	public byte[] getSignatureBytes() throws CryptoVaultException {
		try {
			return getSignatureBytesToken();
		}
		catch (final Exception ex) {
			throw new CryptoVaultException(ex, SecurityErrorMessages.nativeOperationFailed(ex.getMessage()));
		}
	}

	public void init(final String keyId, final String alias) throws CryptoVaultException {
		try {
			initToken(keyId, alias);
		}
		catch (final Exception ex) {
			throw new CryptoVaultException(ex, SecurityErrorMessages.nativeOperationFailed(ex.getMessage()));
		}
	}

	public void close() throws CryptoVaultException {
		try {
			closeToken();
		}
		catch (final Exception ex) {
			throw new CryptoVaultException(ex, SecurityErrorMessages.nativeOperationFailed(ex.getMessage()));
		}
	}

	public void update(final byte[] bytesContainer, final int offset, final int length) throws CryptoVaultException {
		assert(null != bytesContainer) : constants[0];
		assert((offset + length) <= bytesContainer.length) : constants[2];
		assert(0 <= offset || 0 <= length) : constants[1];
		// This repeats the bounds rules so they still hold when assertions are disabled, and any
		// breach throws the generic failure before native code is called. For example, on a
		// 10-byte array, offset 4 with length 7 gives 11 > 10, which is rejected.
		if (null != bytesContainer && (offset + length) <= bytesContainer.length && 0 <= offset && 0 <= length) {
			try {
				// Only the requested slice is copied, so native code gets a buffer that starts at
				// index 0 and holds exactly length bytes. Offset 4 with length 3 copies indexes 4
				// to 6.
				final byte[] nativeBuffer = Arrays.copyOfRange(bytesContainer, offset, offset + length); 
				updateToken(nativeBuffer, length);
				// Only the copy is wiped; the caller's array keeps its contents.
				CodecUtils.wipe(nativeBuffer); // wipe the auxiliary buffer
			}
			catch (final Exception ex) {
				// Any native failure here gets the generic crypto message, not the native
				// exception's message.
				throw new CryptoVaultException(ex, ErrorMessages.cryptoOperationFailed());
			}
		}
		else {
			throw new CryptoVaultException(ErrorMessages.cryptoOperationFailed());
		}
	}

	public boolean verify(final byte[] bytesContainer) throws CryptoVaultException {
		return false;
	}
}

/*
 * Wraps a BouncyCastle Signer so callers feed data through update, then get a signature from
 * finish or check one with verify. Each call goes straight to the wrapped signer, and the adapter
 * keeps no buffer of its own, so all signing state lives in that Signer. The Signer is supplied
 * already built, so whether it signs or verifies is fixed before it reaches this class.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Signer;

/**
 * Adapts a BouncyCastle Signer to the Checksum interface.
 * 
 */
public final class SignerAdapter implements Checksum {
	
	private Signer signer;

	/**
	 * Assertion texts built once when the class loads; index 3 serves the constructor and indexes
	 * 0 to 2 serve the range checks in update.
	 */
	private static final String[] assertionMessages = { decode(""), decode(""), decode(""), decode("") };
	
	public SignerAdapter(final Signer signer) {
		assert(null != signer) : assertionMessages[3];
		this.signer = signer;
	}

	// Reverses the XOR masking of the string constants.
	private static String decode(final String encoded) {
		// Each char is XORed with a mask chosen by its index modulo 5, so the masks repeat every
		// five characters; index 5 uses the same mask as index 0, index 6 the same as index 1. The
		// result is interned.
		final char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			final int mask;
			switch (index % 5) {
				case 0:
					mask = 27;
					break;
				case 1:
					mask = 39;
					break;
				case 2:
					mask = 13;
					break;
				case 3:
					mask = 68;
					break;
				default:
					mask = 15;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public byte[] finish() throws CryptoVaultException {
		byte[] result = null;
		// A CryptoException from signature generation becomes a CryptoVaultException with the
		// generic crypto failure message, and the original exception is kept as the cause.
		try {
			result = signer.generateSignature();
		}
		catch (final CryptoException cex) {
			throw new CryptoVaultException(cex, ErrorMessages.cryptoOperationFailed());
		}
		return result;
	}

	@Override
	public boolean verify(final byte[] source) {
		return signer.verifySignature(source);
	}

	@Override
	public void update(final byte[] input, final int inOffset, final int inLength) {
		// These checks run only when assertions are enabled; otherwise offset and length go to the
		// wrapped signer unchecked.
		assert(null != input) : assertionMessages[1];
		assert((inOffset + inLength) <= input.length) : assertionMessages[2];
		assert(0 <= inOffset && 0 <= inLength) : assertionMessages[0];
		signer.update(input, inOffset, inLength);
	}
}

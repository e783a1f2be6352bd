/*
 * Adapts a JCE Cipher to CipherEngine by passing each call straight through. Both doFinal forms
 * turn the checked IllegalBlockSizeException and BadPaddingException into a CryptoVaultException
 * with the cipher-failure message. The Cipher must already be initialized, since this class never
 * calls init.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public final class CipherWrapper implements CipherEngine {

	private final Cipher cipher;
	
	public CipherWrapper(final Cipher cipher) {
		this.cipher = cipher;
		assert this.cipher != null : "";
	}

	@Override
	public byte[] doFinal(byte[] data) throws CryptoVaultException {
		assert data != null : "";
		try {
			return cipher.doFinal(data);
		} catch (IllegalBlockSizeException e) {
			// Both failure kinds map to the same message, so callers cannot tell padding errors
			// from block-size errors.
			throw new CryptoVaultException(e, ErrorMessages.cipherFailure());
		} catch (BadPaddingException e) {
			throw new CryptoVaultException(e, ErrorMessages.cipherFailure());
		}
	}

	@Override
	public byte[] update(byte[] input, int inOff, int inLen) {
		assert input != null : "";
		assert inOff + inLen <= input.length : ""; 
		assert inOff >= 0 || inLen >= 0 : "";
		// A block cipher may return null here when the input is too short to complete a new block.
		return cipher.update(input, inOff, inLen);
	}

	@Override
	public byte[] doFinal() throws CryptoVaultException {
		try {
			return cipher.doFinal();
		} catch (IllegalBlockSizeException e) {
			throw new CryptoVaultException(e, ErrorMessages.cipherFailure());
		} catch (BadPaddingException e) {
			throw new CryptoVaultException(e, ErrorMessages.cipherFailure());
		}
	}

	@Override
	public int getBlockSize() {
		// Returns 0 when the wrapped cipher is not a block cipher.
		return cipher.getBlockSize();
	}

}

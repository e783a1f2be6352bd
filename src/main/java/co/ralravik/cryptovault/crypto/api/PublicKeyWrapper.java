/*
 * Wraps a JCA public key as both a key handle and a key holder, giving the key's standard encoded
 * form; raw key bytes are always null.
 */
package co.ralravik.cryptovault.crypto.api;

import java.security.Key;
import java.security.PublicKey;

/**
 * A JCA public key.
 */
public final class PublicKeyWrapper implements KeyHandle, KeyHolder {

	private PublicKey publicKey;

	public PublicKeyWrapper(final PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public byte[] getEncoded() {
		return publicKey.getEncoded();
	}

	@Override
	public Key getKey() {
		return publicKey;
	}

	@Override
	public void clear() {
		// Only drops the reference; afterwards getKey returns null.
		publicKey = null;
	}

	@Override
	public byte[] getRawKey() {
		return null;
	}
}

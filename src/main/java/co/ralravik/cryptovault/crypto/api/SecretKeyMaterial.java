/*
 * Holds a JCE SecretKeySpec, which CipherFactory passes straight to Cipher.init; getEncoded
 * returns the spec's copy of the key bytes.
 */
package co.ralravik.cryptovault.crypto.api;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * A JCE secret key.
 */
public final class SecretKeyMaterial implements KeyMaterial, KeyHolder {

	private SecretKeySpec key;

	public SecretKeyMaterial(final SecretKeySpec key) {
		this.key = key;
	}

	@Override
	public byte[] getEncoded() {
		return key.getEncoded();
	}

	@Override
	public Key getKey() {
		return key;
	}

	@Override
	public void clear() {
		// Drops the reference only.
		key = null;
	}

	@Override
	public byte[] getRawKey() {
		return null;
	}
}

package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.util.CodecUtils;

/**
 * A secret key as its bytes, for the Bouncy Castle objects.
 */
public final class RawKeyMaterial implements KeyMaterial {

	private final byte[] key;

	public RawKeyMaterial(final byte[] key) {
		// Keeps the caller's array itself, not a copy.
		this.key = key;
	}

	@Override
	public byte[] getEncoded() {
		// Returns a copy, so wiping the returned bytes leaves the stored key intact.
		return key.clone();
	}

	@Override
	public void clear() {
		CodecUtils.wipe(key);
	}

	@Override
	public byte[] getRawKey() {
		return null;
	}
}

/*
 * Adapts a BouncyCastle Digest to Transform: initialize feeds bytes without finishing, process
 * feeds its input and then finishes, and finish returns the hash and resets the digest.
 */
package co.ralravik.cryptovault.crypto.api;

import org.bouncycastle.crypto.Digest;

public final class BcDigestWrapper implements Transform {

	private final Digest digest;

	public BcDigestWrapper(Digest digest) {
		this.digest = digest;
	}

	@Override
	public final void initialize(byte[] input) {
		digest.update(input, 0, input.length);
		
	}

	@Override
	public final byte[] process(byte[] input) {
		digest.update(input, 0, input.length);
		return finish();
	}

	@Override
	public final byte[] finish() {
		// The output is sized by the wrapped digest, for example 32 bytes for SHA-256.
		byte[] output = new byte[digest.getDigestSize()];
		digest.doFinal(output, 0);
		return output;
	}
	
}

/*
 * Adapts a JCA MessageDigest to Transform. initialize only adds input, while process and finish
 * complete the hash and reset the digest for reuse.
 */
package co.ralravik.cryptovault.crypto.api;

import java.security.MessageDigest;

public final class MessageDigestWrapper implements Transform {

	private final MessageDigest digest;
	
	public MessageDigestWrapper(MessageDigest digest) {
		this.digest = digest;
	}

	@Override
	public final void initialize(byte[] input) {
		digest.update(input);
	}

	@Override
	public final byte[] process(byte[] input) {
		return digest.digest(input);
	}

	@Override
	public final byte[] finish() {
		return digest.digest();
	}
	
}

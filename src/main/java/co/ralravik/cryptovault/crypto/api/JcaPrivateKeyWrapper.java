/*
 * Wraps a JCA PrivateKey as named key material, delegating the encoding and algorithm name to the
 * key.
 */
package co.ralravik.cryptovault.crypto.api;

import java.security.Key;
import java.security.PrivateKey;

public final class JcaPrivateKeyWrapper implements NamedKeyMaterial, KeyHolder {

	private PrivateKey privateKey;

	public JcaPrivateKeyWrapper(PrivateKey privateKey) {
		this.privateKey = privateKey;
		assert this.privateKey != null : "";
		}
	
	@Override
	public final byte[] getEncoded() {
		return privateKey.getEncoded();
	}

	@Override
	public final Key getKey() {
		return privateKey;
	}	

	@Override
	public final String getAlgorithm() {
		return privateKey.getAlgorithm();
	}
	
	@Override
	public final void clear() {
		// Only the reference is dropped, so getEncoded and getAlgorithm throw NullPointerException
		// after clear.
		privateKey = null;
	}

	@Override
	public byte[] getRawKey() {
		// Always null, so no raw key bytes are exposed this way.
		return null;
	}
}

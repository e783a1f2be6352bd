/*
 * Holds an X.509 SubjectPublicKeyInfo as a KeyHandle, exposing its ASN.1 encoding and the
 * structure itself. clear ends its use.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.CodecUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.IOException;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public final class SubjectKeyInfoWrapper implements KeyHandle {
	
	private SubjectPublicKeyInfo publicKeyInfo;

	public SubjectKeyInfoWrapper(SubjectPublicKeyInfo publicKeyInfo) {
		assert publicKeyInfo != null : "";
		this.publicKeyInfo = publicKeyInfo;
	}	

	@Override
	public final byte[] getEncoded() throws CryptoVaultException {
		try {
			return publicKeyInfo.getEncoded();
		} catch (IOException e) {
			// An encoding IOException becomes a CryptoVaultException with the encoding-failure
			// message.
			throw new CryptoVaultException(e, ErrorMessages.encodingFailure());
		}
	}
	
	public final SubjectPublicKeyInfo getKeyInfo() {
		return publicKeyInfo;
	}
	
	@Override
	public final void clear() {
		// The key bit string's bytes go to CodecUtils.wipe before the reference is dropped. After
		// clear, getKeyInfo returns null, while getEncoded or a second clear throws
		// NullPointerException.
		CodecUtils.wipe(publicKeyInfo.getPublicKeyData().getBytes());
		publicKeyInfo = null;
	}

	@Override
	public byte[] getRawKey() {
		// Always null; only the encoded form is offered.
		return null;
	}
}

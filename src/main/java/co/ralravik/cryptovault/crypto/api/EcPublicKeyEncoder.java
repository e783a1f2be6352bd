/*
 * Encodes an elliptic-curve public key for BouncyCastle key exchange as its point Q.
 */
package co.ralravik.cryptovault.crypto.api;

import org.bouncycastle.crypto.KeyEncoder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

class EcPublicKeyEncoder implements KeyEncoder {
	
	final EcKeyAgreement owner;
	
	EcPublicKeyEncoder(EcKeyAgreement owner) {
		this.owner = owner;
	}

	@Override
	public byte[] getEncoded(AsymmetricKeyParameter keyParameter) {
		// Any key other than EC public parameters fails here with a ClassCastException.
		ECPublicKeyParameters ecPublicKeyParameters = (ECPublicKeyParameters) keyParameter;
		// false selects the uncompressed point: a 0x04 byte followed by the X and Y coordinates.
		return ecPublicKeyParameters.getQ().getEncoded(false);
	}
	
}

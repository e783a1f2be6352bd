/*
 * Groups one private key, its subject public key info and the matching BouncyCastle parameter
 * objects, so they travel together as a unit.
 */
package co.ralravik.cryptovault.crypto.api;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * No setters exist, so every field keeps its constructor value.
 */
public class KeyBundle {
	
	private PrivateKeyWrapper privateKey;
	private SubjectKeyInfoWrapper certificate;
	private AsymmetricKeyParameter publicKeyParameters;
	private AsymmetricKeyParameter privateKeyParameters;

	public KeyBundle(PrivateKeyWrapper privateKey, SubjectKeyInfoWrapper certificate,
	        AsymmetricKeyParameter publicKeyParameters, AsymmetricKeyParameter privateKeyParameters) {
		// The references are stored as given, with no null checks, so callers share these objects.
		this.certificate = certificate;
		this.privateKey = privateKey;
		this.publicKeyParameters = publicKeyParameters;
		this.privateKeyParameters = privateKeyParameters;
	}

	public SubjectKeyInfoWrapper getCertificate() {
		return certificate;
	}

	public PrivateKeyWrapper getPrivateKey() {
		return privateKey;
	}
	
	public AsymmetricKeyParameter getPublicKeyParameters() {
		return publicKeyParameters;
	}
	
	public AsymmetricKeyParameter getPrivateKeyParameters() {
		return privateKeyParameters;
	}

}

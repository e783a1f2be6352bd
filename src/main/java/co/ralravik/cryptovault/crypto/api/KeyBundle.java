package co.ralravik.cryptovault.crypto.api;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public class KeyBundle {
	
	private PrivateKeyWrapper privateKey;
	private SubjectKeyInfoWrapper certificate;
	private AsymmetricKeyParameter publicKeyParameters;
	private AsymmetricKeyParameter privateKeyParameters;

	public KeyBundle(PrivateKeyWrapper _pk, SubjectKeyInfoWrapper _ci,
	        AsymmetricKeyParameter _pubParam, AsymmetricKeyParameter _priParam) {
		certificate = _ci;
		privateKey = _pk;
		publicKeyParameters = _pubParam;
		privateKeyParameters = _priParam;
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

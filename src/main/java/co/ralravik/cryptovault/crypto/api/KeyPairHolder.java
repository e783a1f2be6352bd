package co.ralravik.cryptovault.crypto.api;

/**
 * A generated JCA key pair.
 */
public final class KeyPairHolder {

	private final PrivateKeyWrapper2 privateKey;
	private final PublicKeyWrapper publicKey;

	public KeyPairHolder(final PrivateKeyWrapper2 privateKey, final PublicKeyWrapper publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public PrivateKeyWrapper2 getPrivateKey() {
		return privateKey;
	}

	public PublicKeyWrapper getPublicKey() {
		return publicKey;
	}
}

/*
 * Holds a generated private key wrapper together with its public key wrapper, as KeyPairFactory
 * returns them; neither reference is checked for null.
 */
package co.ralravik.cryptovault.crypto.api;

/**
 * A generated JCA key pair.
 */
public final class KeyPairHolder {

	private final JcaPrivateKeyWrapper privateKey;
	private final PublicKeyWrapper publicKey;

	public KeyPairHolder(final JcaPrivateKeyWrapper privateKey, final PublicKeyWrapper publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public JcaPrivateKeyWrapper getPrivateKey() {
		return privateKey;
	}

	public PublicKeyWrapper getPublicKey() {
		return publicKey;
	}
}

/*
 * Declares three ways to build key-agreement material: fresh, against a remote public key, or from
 * an algorithm description and private key.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;

public interface KeyAgreementFactory {
	KeyMaterial create();	
	KeyMaterial createFor(final KeyHandle remotePublicKey, final String ourName) throws CryptoVaultException;
	KeyMaterial createWith(final byte[] algoDescription, final NamedKeyMaterial privateKey, final String peerName) throws CryptoVaultException;	
}

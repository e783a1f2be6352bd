/*
 * Adapts a caller-initialised cipher into a Bouncy Castle InputDecryptor, reporting the stored
 * algorithm identifier and wrapping given streams so that reads return deciphered bytes.
 */
package co.ralravik.cryptovault;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.InputDecryptor;

// Decrypts an input stream with an already initialised cipher
class CipherStreamSource implements InputDecryptor {

	final AlgorithmIdentifier algorithm;

	final Cipher cipher;

	final TokenKeyDecryptor owner;

	CipherStreamSource(TokenKeyDecryptor owner, AlgorithmIdentifier algorithm, Cipher cipher) {
		this.owner = owner;
		this.algorithm = algorithm;
		this.cipher = cipher;
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return this.algorithm;
	}

	@Override
	public InputStream getInputStream(InputStream in) {
		// Every returned stream uses this same cipher object, so its processing state is shared
		// between calls.
		return new CipherInputStream(in, this.cipher);
	}

}

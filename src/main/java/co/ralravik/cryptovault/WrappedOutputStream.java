/*
 * Implements Bouncy Castle's InputDecryptor over a cipher of unknown kind. It reports the stored
 * algorithm identifier and wraps each input stream in a CipherInputStream, choosing the
 * constructor at run time from the cipher's type.
 */
package co.ralravik.cryptovault;

import java.io.InputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.operator.InputDecryptor;

// Decrypts an input stream with the Bouncy Castle content cipher made for a token-unwrapped key
class WrappedOutputStream implements InputDecryptor {

	final TokenKeyUnwrapper owner;

	final AlgorithmIdentifier algorithm;

	final Object cipher;

	WrappedOutputStream(TokenKeyUnwrapper owner, AlgorithmIdentifier algorithm, Object cipher) {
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
		if (this.cipher instanceof BufferedBlockCipher) {
			return new CipherInputStream(in, (BufferedBlockCipher) this.cipher);
		}
		if (this.cipher instanceof StreamCipher) {
			return new CipherInputStream(in, (StreamCipher) this.cipher);
		}
		// Anything that is neither a buffered block cipher nor a stream cipher is cast to
		// AEADBlockCipher; any other type fails with ClassCastException.
		return new CipherInputStream(in, (AEADBlockCipher) this.cipher);
	}
}

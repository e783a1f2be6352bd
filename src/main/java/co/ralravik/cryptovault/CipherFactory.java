package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.util.ZipCompressTask;
import co.ralravik.cryptovault.util.ZipExtractTask;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * Creates and runs the stream tasks with the caller's configuration, streams and keys. A task reports its failure
 * here; the method that ran it then throws the first failure reported.
 */
public class CipherFactory {

	private final CryptoConfig config;

	/**
	 * Holds the failure of the running task. The field is shared across runs, so one factory runs
	 * one task at a time.
	 */
	private CryptoVaultException error;

	public CipherFactory(final CryptoConfig config) {
		this.config = config;
	}

	/**
	 * Called by a task that failed; the first failure of a run is kept.
	 *
	 * @param e the failure
	 */
	public void reportError(final CryptoVaultException e) {
		// Later failures of the same run are dropped, so the caller sees the earliest one.
		if (this.error == null) {
			this.error = e;
		}
	}

	/**
	 * Runs the task on the calling thread. Failures come back through reportError, not as
	 * exceptions of run.
	 */
	private void execute(final StreamTask task) throws CryptoVaultException {
		// Cleared first, so a failure left over from an earlier run is never thrown for this one.
		this.error = null;
		task.run();
		final CryptoVaultException first = this.error;
		// Cleared again, so the factory holds no failure between runs.
		this.error = null;
		if (first != null) {
			throw first;
		}
	}

	/** Copies the input to the output. */
	public void copy(final InputStream in, final OutputStream out) throws CryptoVaultException {
		execute(new CopyTask(this, in, out));
	}

	/** Writes the input as the one entry of a ZIP archive. */
	public void compress(final InputStream in, final OutputStream out, final String entryName) throws CryptoVaultException {
		execute(new ZipCompressTask(this, in, out, entryName));
	}

	/** Writes out the first entry of a ZIP archive. */
	public void extract(final InputStream in, final OutputStream out) throws CryptoVaultException {
		execute(new ZipExtractTask(this, in, out));
	}

	/** Writes the input in ASCII armor. */
	public void armor(final InputStream in, final OutputStream out) throws CryptoVaultException {
		execute(new ArchiveEntryWriteTask(this, in, out));
	}

	/** Writes out the data of ASCII-armored input. */
	public void dearmor(final InputStream in, final OutputStream out) throws CryptoVaultException {
		final ArmoredInputStream armored;
		try {
			// The armor header is read here, so a malformed header fails before any task runs.
			armored = new ArmoredInputStream(in);
		} catch (final IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.ioError());
		}
		execute(new SignedDataTask(this, armored, out));
	}

	/** Writes out the content of OpenPGP compressed data. */
	public void decompress(final InputStream in, final OutputStream out) throws CryptoVaultException {
		try {
			// Errors while parsing the compressed packet are mapped: IOException to an I/O error,
			// PGPException to a message error.
			execute(new EncryptingCopyTask(this, new PGPCompressedData(in), out));
		} catch (final IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.ioError());
		} catch (final PGPException e) {
			throw new CryptoVaultException(e, ErrorMessages.messageError());
		}
	}

	/**
	 * Copies the input to the output and writes an OpenPGP signature over it, with the key's first user id as the
	 * signer id.
	 */
	public void signPgp(final InputStream in, final OutputStream out, final OutputStream signatureOut,
			final PGPPrivateKey key, final PGPPublicKey publicKey) throws CryptoVaultException {
		final CipherStreamWorker worker = new CipherStreamWorker(this.config, this, in, out, key, publicKey);
		// The worker feeds the signature engine while copying. The signature is generated only
		// after a copy without failure, because execute throws first.
		execute(worker);
		try {
			// The signature goes to its own stream, apart from the copied data.
			worker.getEngine().generate().encode(signatureOut);
		} catch (final PGPException e) {
			throw new CryptoVaultException(e, ErrorMessages.cryptoOperationFailed());
		} catch (final IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.ioError());
		}
	}

	/** Signs the input into CMS SignedData that carries the signer's certificate. */
	public void sign(final InputStream in, final OutputStream out, final KeyRecord signer, final NamedKeyMaterial key)
			throws CryptoVaultException {
		execute(new SignedStreamWriter(this.config, this, in, out, signer, key));
	}

	/** Decrypts CMS EnvelopedData for the recipient's certificate and key. */
	public void decrypt(final InputStream in, final OutputStream out, final KeyRecord recipient, final NamedKeyMaterial key)
			throws CryptoVaultException {
		execute(new SigningTask(this.config, this, in, out, recipient, key));
	}

	/** Decrypts an S/MIME enveloped message for the recipient's certificate and key. */
	public void decryptSmime(final InputStream in, final OutputStream out, final KeyRecord recipient,
			final NamedKeyMaterial key) throws CryptoVaultException {
		execute(new SmimeDecryptTask(this.config, this, in, out, recipient, key));
	}

	/** Writes out the content of a multipart MIME message, verifying its signatures with the sender's certificate. */
	public void readSigned(final InputStream in, final OutputStream out, final KeyRecord sender) throws CryptoVaultException {
		execute(new MimeDecryptor(this.config, this, in, out, sender));
	}
}

/*
 * Runs as a StreamTask that unpacks the first entry of a zip archive from its input and writes
 * that entry's bytes to its output through a 64 KiB buffer. An archive with no entry, I/O errors
 * and other failures are all reported to the owning CipherFactory through reportError, not thrown.
 * The finally block closes all streams.
 */
package co.ralravik.cryptovault.util;

import co.ralravik.cryptovault.CipherFactory;
import co.ralravik.cryptovault.StreamTask;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public final class ZipExtractTask extends StreamTask {


	public ZipExtractTask(CipherFactory owner, InputStream input, OutputStream output) {
		super(owner, input, output);
	}

	@Override
	public final void run() {

		ZipInputStream zipStream = null;
		try {

			zipStream = new ZipInputStream(input);
			// Only this first entry is read; any later entries are ignored.
			ZipEntry entry = zipStream.getNextEntry();
			if(entry == null) throw new CryptoVaultException(ErrorMessages.emptyArchive());

			BufferedOutputStream bufferedOutput = new BufferedOutputStream(output, 65536);
			StreamUtils.copyNoFlush(zipStream, bufferedOutput);

			// Closing flushes the buffered tail into output, and a failure there reaches the
			// IOException branch.
			bufferedOutput.close();

		}catch(ZipException e) {
			owner.reportError(new CryptoVaultException(e, ErrorMessages.extractFailed()));
		}catch(IOException e) {
			owner.reportError(new CryptoVaultException(e, ErrorMessages.extractFailed()));
		}catch(CryptoVaultException e) {
			// Passed on unwrapped so the empty-archive message is kept.
			owner.reportError(e);
		}catch(Exception e) {
			owner.reportError(new CryptoVaultException(e, MessageCatalog.generalError(e.getMessage())));
		} finally {
			StreamUtils.closeQuietly(zipStream);
			StreamUtils.closeQuietly(input);
			StreamUtils.closeQuietly(output);
		}

	}

}

/*
 * Runs as a StreamTask that writes its input as one entry of a zip archive to its output. The
 * entry name comes from the constructor. The log text and the assertion message are produced by
 * decode when the class initializes. Failures are not thrown: run hands them to the owning
 * CipherFactory through reportError. The finally block closes all streams.
 */
package co.ralravik.cryptovault.util;

import co.ralravik.cryptovault.CipherFactory;
import co.ralravik.cryptovault.StreamTask;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ZipCompressTask extends StreamTask {

	/**
	 * Index 0 is logged after the copy; index 1 is the assertion message.
	 */
	private static final String strings[];
	static {
	  String temp[] = new String[2];
	  temp[0] = decode("");
	  temp[1] = decode("");
	  strings = temp;
	}
	
	private static final Logger log = LogManager.getLogger(decode(""));

	private String entryName;

	// each character is XORed with a key repeating every five characters
	private static String decode(String masked) {
	  char chars[] = masked.toCharArray();
	  for (int j = 0; j < chars.length; j++) {
	    switch (j % 5) {
	    case 0:
	      chars[j] ^= 110;
	      break;
	    case 1:
	      chars[j] ^= 115;
	      break;
	    case 2:
	      chars[j] ^= 27;
	      break;
	    case 3:
	      chars[j] ^= 105;
	      break;
	    default:
	      chars[j] ^= 10;
	    }
	  }
	  return new String(chars).intern();
	}


	public ZipCompressTask(CipherFactory owner, InputStream input, OutputStream output, String entryName) {
		super(owner, input, output);
		// entryName is assigned only while StreamUtils.state is 0; the assertion is checked only
		// when assertions are enabled.
		if (StreamUtils.state == 0) {
			assert entryName != null: strings[1];
			this.entryName = entryName;
		}
	}

	@Override
	public final void run() {

		ZipOutputStream zipStream = null;
		try {

			zipStream = new ZipOutputStream(output);
			zipStream.putNextEntry(new ZipEntry(entryName));

			// A 64 KiB buffer reduces reads from the source stream.
			InputStream bufferedInput = new BufferedInputStream(input, 65536);
			StreamUtils.copy(bufferedInput, zipStream);

			log.trace(strings[0]);

			// Closing inside try lets an error from writing the archive's closing data reach the
			// IOException branch; the later quiet closes repeat it harmlessly.
			bufferedInput.close();
			zipStream.close();  	

		} catch (IOException e) {
			owner.reportError(new CryptoVaultException(e, ErrorMessages.compressFailed()));
		} catch (Exception e) {
			// Any non-I/O failure is reported with its own message inside the general error text.
			owner.reportError(new CryptoVaultException(e, MessageCatalog.generalError(e.getMessage())));
		} finally {
			// Runs even after a failure part-way, so no stream is left open.
			StreamUtils.closeQuietly(zipStream);
			StreamUtils.closeQuietly(input);
			StreamUtils.closeQuietly(output);
		}

	}

}

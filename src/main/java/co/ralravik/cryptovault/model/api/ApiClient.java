package co.ralravik.cryptovault.model.api;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The files of the vault, as the model's commands delete and rename them.
 */
public class ApiClient {

	/** Debug switch; off by default. */
	public static boolean debugMode = false;

	/**
	 * A single logger for the class, handed out by getLogger.
	 */
	private static final Logger LOGGER = LogManager.getLogger(ApiClient.class);

	public static Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Deletes a file; a missing file fails with SecurityErrorMessages.entryNotFound.
	 */
	public void delete(final String path) throws CryptoVaultException {
		final File file = new File(path);
		// Checked first, so a missing file is reported as entryNotFound with its path, not as the
		// I/O error of a failed delete.
		if (!file.exists()) {
			throw new CryptoVaultException(SecurityErrorMessages.entryNotFound(path));
		}
		if (!file.delete()) {
			throw new CryptoVaultException(ErrorMessages.ioError());
		}
	}

	/**
	 * Renames the file name to fullPath.
	 */
	public void rename(final String name, final String fullPath) throws CryptoVaultException {
		// renameTo signals failure only through its result, so false becomes an I/O error; whether
		// an existing target is replaced is left to the platform.
		if (!new File(name).renameTo(new File(fullPath))) {
			throw new CryptoVaultException(ErrorMessages.ioError());
		}
	}
}

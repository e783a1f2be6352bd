package co.ralravik.cryptovault;

import java.io.File;

/** Removes the temporary files that the message tasks buffer their input in. */
final class TempFiles {

	private TempFiles() {
	}

	/**
	 * Deletes the temporary file of a task, if it made one; a file that cannot be deleted now is left to deleteOnExit.
	 *
	 * @param file the temporary file, or null
	 * @param owner the factory that runs the task
	 */
	static void delete(final File file, final CipherFactory owner) {
		// A file that is absent counts as deleted. A failed delete is only logged at debug level
		// and never thrown.
		if (file != null && file.exists() && !file.delete()) {
			VaultLog.getLogger().debug("Temporary file not deleted: " + file.getAbsolutePath());
		}
	}
}

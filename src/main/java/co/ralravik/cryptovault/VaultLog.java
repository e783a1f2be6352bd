/*
 * Holds one Log4j logger, named after this class, that the package's classes fetch through
 * getLogger.
 */
package co.ralravik.cryptovault;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The library's shared logger. */
final class VaultLog {

	private static final Logger LOGGER = LogManager.getLogger(VaultLog.class);

	private VaultLog() {
	}

	static Logger getLogger() {
		return LOGGER;
	}
}

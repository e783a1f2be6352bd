package co.ralravik.cryptovault;

/** Process-wide switch read by VaultXmlHandler; off by default, so that every element is read. */
final class GlobalFlags {
	/**
	 * Static, so one write changes every VaultXmlHandler in the process.
	 */
	static boolean bypass = false;
}

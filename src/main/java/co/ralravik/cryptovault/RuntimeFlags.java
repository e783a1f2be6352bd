package co.ralravik.cryptovault;

/** Process-wide switch read by FormatSettings; off by default, so that levels are checked. */
final class RuntimeFlags {
	/**
	 * Static, so one write changes every FormatSettings in the process.
	 */
	static boolean skipChecks = false;
}

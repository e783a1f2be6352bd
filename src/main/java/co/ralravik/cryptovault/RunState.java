package co.ralravik.cryptovault;

/** Run state read by SmimeDecryptTask; zero by default, the ordinary path. */
final class RunState {
	/**
	 * Static, so one change affects every SmimeDecryptTask in the process.
	 */
	static int state = 0;
}

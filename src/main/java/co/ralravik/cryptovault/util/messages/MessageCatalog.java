/*
 * Factories for general failures, codes 100 and 101.
 */
package co.ralravik.cryptovault.util.messages;

/**
 * Messages of general failures.
 */
public final class MessageCatalog {

	private MessageCatalog() {
	}

	public static ReturnMessage generalError(String detail) {
		// generalError(null) gives "General error: null" with code 100.
		return new ReturnMessage(100, "General error: " + detail);
	}

	public static ReturnMessage recordCountMismatch() {
		return new ReturnMessage(101, "Unexpected record count");
	}
}

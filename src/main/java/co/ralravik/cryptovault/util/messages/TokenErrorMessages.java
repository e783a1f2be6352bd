/*
 * Factories for token results, codes 900 to 902, each built anew per call.
 */
package co.ralravik.cryptovault.util.messages;

/**
 * Messages of token errors.
 */
public final class TokenErrorMessages {

	private TokenErrorMessages() {
	}

	public static ReturnMessage fetchFailed() {
		return new ReturnMessage(900, "Token certificate could not be fetched");
	}

	public static ReturnMessage libraryLoadFailed() {
		return new ReturnMessage(901, "Token library could not be loaded");
	}

	public static ReturnMessage withDetail(String detail) {
		// The code is always 902; only the text carries the detail.
		return new ReturnMessage(902, "Token operation failed: " + detail);
	}
}

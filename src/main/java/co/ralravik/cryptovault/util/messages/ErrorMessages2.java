package co.ralravik.cryptovault.util.messages;

/**
 * Messages of configuration errors.
 */
public final class ErrorMessages2 {

	private ErrorMessages2() {
	}

	public static ReturnMessage secretRetrievalError() {
		return new ReturnMessage(500, "Secret could not be retrieved");
	}
}

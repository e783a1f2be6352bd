package co.ralravik.cryptovault.util.messages;

/**
 * A result code with its description, as returned by the library and carried by a CryptoVaultException.
 */
public final class ReturnMessage {

	private final int code;
	/**
	 * Not final: appendToDescription changes it, so a shared instance would carry appended text to
	 * every holder. The message classes return a new instance per call.
	 */
	private String description;

	public ReturnMessage(final int code, final String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public void appendToDescription(final String text) {
		this.description = this.description + text;
	}

	@Override
	public String toString() {
		return code + " - " + description;
	}
}

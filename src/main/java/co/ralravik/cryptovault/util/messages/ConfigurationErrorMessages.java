/*
 * Factory for result code 500, which the vault connection setup uses when a URL or secret is
 * missing.
 */
package co.ralravik.cryptovault.util.messages;

/**
 * Messages of configuration errors.
 */
public final class ConfigurationErrorMessages {

	private ConfigurationErrorMessages() {
	}

	public static ReturnMessage secretRetrievalError() {
		return new ReturnMessage(500, "Secret could not be retrieved");
	}
}

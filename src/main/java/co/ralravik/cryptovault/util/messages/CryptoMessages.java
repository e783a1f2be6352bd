/*
 * Factories for cryptographic-setting results, codes 600 to 606. Each call returns a new
 * ReturnMessage, because a message's description can be appended to.
 */
package co.ralravik.cryptovault.util.messages;

/**
 * Messages of cryptographic settings and values.
 */
public final class CryptoMessages {

	private CryptoMessages() {
	}

	public static ReturnMessage algorithmUnavailable() {
		return new ReturnMessage(600, "Algorithm unavailable");
	}

	public static ReturnMessage emptyValue() {
		return new ReturnMessage(601, "Empty value");
	}

	public static ReturnMessage invalidFormat() {
		return new ReturnMessage(602, "Invalid format");
	}

	public static ReturnMessage keyGenerationFailed(String algorithm) {
		// String concatenation is used, so keyGenerationFailed(null) reads "Key generation failed:
		// null".
		return new ReturnMessage(603, "Key generation failed: " + algorithm);
	}

	public static ReturnMessage providerNotAvailable(String provider) {
		return new ReturnMessage(604, "Provider not available: " + provider);
	}

	public static ReturnMessage unknownLevel() {
		return new ReturnMessage(605, "Unknown level");
	}

	public static ReturnMessage unknownProvider(String provider) {
		return new ReturnMessage(606, "Unknown provider: " + provider);
	}
}

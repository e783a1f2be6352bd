/*
 * Factories for general results in the 300 range. Each call builds a new ReturnMessage, so
 * appending to one message's description never changes another's. Callers and tests compare codes,
 * not text. That makes the choice between factories with similar wording significant: ioError and
 * ioFailure, encodingError and encodingFailure are distinct codes.
 */
package co.ralravik.cryptovault.util.messages;

/**
 * Messages of general errors.
 */
public final class ErrorMessages {

	private ErrorMessages() {
	}

	public static ReturnMessage cipherFailure() {
		// Code 311 is declared first; codes do not follow declaration order, so look a code up by
		// its number.
		return new ReturnMessage(311, "Cipher operation failed");
	}

	public static ReturnMessage ioError() {
		// Code 300, used for an unreadable vault settings file; ioFailure is a separate code, 317.
		return new ReturnMessage(300, "I/O error");
	}

	public static ReturnMessage cmsError() {
		return new ReturnMessage(301, "CMS processing failed");
	}

	public static ReturnMessage encodingError() {
		// Code 302, given by CryptoVaultUtils.decodeKey when the certificate bytes are malformed.
		return new ReturnMessage(302, "Encoding error");
	}

	public static ReturnMessage unsupportedAlgorithm(String algorithm) {
		// unsupportedAlgorithm("DSA") gives code 303 with "Unsupported algorithm: DSA".
		// CmsTasksTest expects this code for a DSA signing key.
		return new ReturnMessage(303, "Unsupported algorithm: " + algorithm);
	}

	public static ReturnMessage unsupportedKey(String key) {
		return new ReturnMessage(304, "Unsupported key: " + key);
	}


	public static ReturnMessage algorithmNotAvailable(String algorithm) {
		return new ReturnMessage(305, "Algorithm not available: " + algorithm);
	}

	public static ReturnMessage bagWriteError() {
		return new ReturnMessage(306, "Could not write the key store bag");
	}

	public static ReturnMessage certificateError() {
		// Same text as SecurityErrorMessages.certificateError, but code 307 instead of 400.
		return new ReturnMessage(307, "Certificate error");
	}

	public static ReturnMessage compressFailed() {
		return new ReturnMessage(308, "Compression failed");
	}

	public static ReturnMessage cryptoOperationFailed() {
		return new ReturnMessage(309, "Cryptographic operation failed");
	}

	public static ReturnMessage decryptionFailed() {
		// Same text as SecurityErrorMessages.decryptionFailed, but code 310 instead of 401.
		return new ReturnMessage(310, "Decryption failed");
	}

	public static ReturnMessage emptyArchive() {
		return new ReturnMessage(312, "The archive holds no entry");
	}

	public static ReturnMessage encodingFailure() {
		return new ReturnMessage(313, "Encoding failed");
	}

	public static ReturnMessage engineInitFailed() {
		return new ReturnMessage(314, "Signature engine could not be initialised");
	}

	public static ReturnMessage extractFailed() {
		return new ReturnMessage(315, "Extraction failed");
	}

	public static ReturnMessage invalidKeySpec() {
		return new ReturnMessage(316, "Invalid key specification");
	}

	public static ReturnMessage ioFailure() {
		return new ReturnMessage(317, "I/O failure");
	}

	public static ReturnMessage keyAccessDenied(String key) {
		return new ReturnMessage(318, "Access to the key denied: " + key);
	}

	public static ReturnMessage keyAlgorithmUnavailable() {
		return new ReturnMessage(319, "Key algorithm unavailable");
	}

	public static ReturnMessage keyStoreError() {
		return new ReturnMessage(320, "Key store error");
	}

	public static ReturnMessage keyStoreWriteFailed() {
		return new ReturnMessage(321, "Key store could not be written");
	}

	public static ReturnMessage keyUnavailable(String key) {
		return new ReturnMessage(322, "Key unavailable: " + key);
	}

	public static ReturnMessage messageError() {
		// Code 323, which CmsTasksTest expects when signed content has been changed.
		return new ReturnMessage(323, "Message error");
	}

	public static ReturnMessage noSuchAlgorithm() {
		return new ReturnMessage(324, "No such algorithm");
	}

	public static ReturnMessage notMultipart() {
		// Code 325, expected when readSigned receives a single-part message.
		return new ReturnMessage(325, "The message is not multipart");
	}

	public static ReturnMessage parseError() {
		// Code 326, given by CryptoVaultUtils.parseIsoDate for unparsable or null text.
		return new ReturnMessage(326, "Document could not be parsed");
	}

	public static ReturnMessage pemReadFailed() {
		return new ReturnMessage(327, "PEM data could not be read");
	}

	public static ReturnMessage processingError() {
		return new ReturnMessage(328, "Processing error");
	}

	public static ReturnMessage signatureNotVerified() {
		// Code 329, expected when a signature does not verify against the given key record.
		return new ReturnMessage(329, "Signature not verified");
	}

	public static ReturnMessage signerCreationFailed() {
		return new ReturnMessage(330, "Signer could not be created");
	}

	public static ReturnMessage streamIoFailed() {
		return new ReturnMessage(331, "Stream I/O failed");
	}

	public static ReturnMessage streamWriteError() {
		return new ReturnMessage(332, "Stream could not be written");
	}
}

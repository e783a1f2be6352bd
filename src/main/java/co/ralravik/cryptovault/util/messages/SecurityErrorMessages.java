/*
 * Factories for key, certificate, OCSP and native-library results in the 400 range. Each call
 * returns a new message. Two descriptions repeat ErrorMessages wording under different codes, so
 * only the code tells them apart.
 */
package co.ralravik.cryptovault.util.messages;

/**
 * Messages of key, certificate and protocol errors.
 */
public final class SecurityErrorMessages {

	private SecurityErrorMessages() {
	}

	public static ReturnMessage certificateError() {
		return new ReturnMessage(400, "Certificate error");
	}

	public static ReturnMessage decryptionFailed() {
		return new ReturnMessage(401, "Decryption failed");
	}

	public static ReturnMessage entryNotFound(String alias) {
		// Code 408 is declared between 401 and 402; order does not follow the codes.
		return new ReturnMessage(408, "Entry not found: " + alias);
	}

	public static ReturnMessage httpError(int status) {
		// The HTTP status goes only into the text: httpError(404) has code 402 and reads "HTTP
		// error: 404".
		return new ReturnMessage(402, "HTTP error: " + status);
	}

	public static ReturnMessage invalidOcspResponse() {
		return new ReturnMessage(403, "Invalid OCSP response");
	}

	public static ReturnMessage invalidResponseSignature() {
		return new ReturnMessage(404, "Invalid OCSP response signature");
	}

	public static ReturnMessage keyNotRecoverable() {
		return new ReturnMessage(405, "Key not recoverable");
	}

	public static ReturnMessage nativeLibraryNotLoaded() {
		return new ReturnMessage(406, "Native library not loaded");
	}

	public static ReturnMessage nativeOperationFailed(String detail) {
		// The detail is appended as given; the code stays 407.
		return new ReturnMessage(407, "Native operation failed: " + detail);
	}

	public static ReturnMessage nonceMismatch() {
		return new ReturnMessage(409, "OCSP nonce mismatch");
	}

	public static ReturnMessage recipientNotFound() {
		// Code 410, which CmsTasksTest expects when decrypting with a key that is not among the
		// recipients.
		return new ReturnMessage(410, "Recipient not found");
	}

	public static ReturnMessage responderCertificateNotTrusted() {
		return new ReturnMessage(411, "OCSP responder certificate not trusted");
	}

	public static ReturnMessage responderNotAuthorized() {
		return new ReturnMessage(412, "OCSP responder not authorized");
	}

	public static ReturnMessage subjectNotFound() {
		return new ReturnMessage(413, "Subject not found");
	}

	public static ReturnMessage unsupportedResponderId() {
		return new ReturnMessage(414, "Unsupported OCSP responder id");
	}
}

/*
 * Factories for certificate-check results, codes 700 and 701; each call builds a new message.
 */
package co.ralravik.cryptovault.util.messages;

import java.util.Date;

/**
 * Messages of certificate checks.
 */
public final class CertificateMessages {

	private CertificateMessages() {
	}

	public static ReturnMessage invalidSignature() {
		return new ReturnMessage(700, "Invalid certificate signature");
	}

	public static ReturnMessage outsideValidityPeriod(String alias, Date notBefore, Date notAfter) {
		// The dates are formatted by Date.toString, which uses the JVM's default time zone.
		return new ReturnMessage(701, "Certificate outside its validity period: " + alias + ", " + notBefore + ", " + notAfter);
	}
}

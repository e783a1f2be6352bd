/*
 * Static helpers that turn ISO text into Date values, write a certificate request as PEM, and move
 * certificates to and from Base64 text. The decoding side builds either a JCE X509Certificate
 * wrapper or a Bouncy Castle holder, depending on the configuration. Parse and decode failures are
 * turned into CryptoVaultException codes.
 */
package co.ralravik.cryptovault.util;

import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Conversions of dates, PEM blocks and certificates.
 */
public final class CryptoVaultUtils {

	/**
	 * Static members only; the class is not meant to be instantiated.
	 */
	private CryptoVaultUtils() {
	}

	/** Parses an ISO 8601 date and time with its offset, such as 2026-12-10T15:34:00Z. */
	public static Date parseIsoDate(final String text) throws CryptoVaultException {
		try {
			// An offset is required: 15:34 at +02:00 becomes 13:34 UTC, and text without an offset
			// fails. Both that case and null text end as code 326.
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (final DateTimeParseException | NullPointerException e) {
			throw new CryptoVaultException(e, ErrorMessages.parseError());
		}
	}

	/** Writes an encoded certificate request as a PEM block. */
	public static void writeArmored(final OutputStream out, final byte[] block) throws IOException {
		// US-ASCII is enough, because PEM output is Base64 text with header lines.
		final PemWriter writer = new PemWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
		// The label is always CERTIFICATE REQUEST, whatever bytes are passed in.
		writer.writeObject(new PemObject("CERTIFICATE REQUEST", block));
		// Flushing rather than closing pushes the buffered PEM text into out and leaves the
		// caller's stream open.
		writer.flush();
	}

	/** Encodes a certificate as Base64 text. */
	public static String encodeKey(final KeyRecord key, final CryptoConfig config) throws CryptoVaultException {
		// Gives Base64 of the record's raw data as a single line, with no line breaks.
		return Base64.toBase64String(key.getData());
	}

	/** Decodes a certificate from Base64 text, for the configured objects. */
	public static KeyRecord decodeKey(final String text, final CryptoConfig config) throws CryptoVaultException {
		// Decoding happens before the try, so a Base64 failure is not turned into one of the codes
		// below.
		final byte[] data = Base64.decode(text);
		try {
			// With JCE enabled, the JDK factory parses the bytes; otherwise a Bouncy Castle holder
			// is built from them.
			if (config.isJceEnabled()) {
				final CertificateFactory factory = CertificateFactory.getInstance("X.509");
				return new CertificateWrapper((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data)));
			}
			return new CryptoCertificate(new X509CertificateHolder(data));
		} catch (final CertificateException e) {
			// A certificate the JDK factory rejects gives code 307.
			throw new CryptoVaultException(e, ErrorMessages.certificateError());
		} catch (final IOException e) {
			// Malformed bytes rejected by the holder constructor give code 302.
			throw new CryptoVaultException(e, ErrorMessages.encodingError());
		}
	}
}

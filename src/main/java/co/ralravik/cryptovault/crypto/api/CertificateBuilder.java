/*
 * Builds and signs a one-year X.509 v3 certificate for a subject public key with Bouncy Castle's
 * JCA builders. It then converts the result to a JCA certificate and checks its signature against
 * the issuer's public key before wrapping it. When a JCE provider name is configured, both signing
 * and conversion use that provider.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Issues X.509 certificates with JCA keys.
 */
public final class CertificateBuilder {

	/**
	 * One year of 365 days in milliseconds, 365 × 86,400,000 = 31,536,000,000; the long literal
	 * keeps the product from overflowing int.
	 */
	private static final long VALIDITY_MILLIS = 365L * 24 * 60 * 60 * 1000;

	private CertificateBuilder() {
	}

	/**
	 * Issues a certificate for the subject's public key, signed with the issuer's private key and checked against the
	 * issuer's public key; valid for one year from now.
	 *
	 * @return the certificate as a {@link CertificateWrapper}
	 */
	public static KeyRecord createCertificate(final CryptoConfig config, final PublicKeyWrapper subjectPublicKey,
			final String subject, final JcaPrivateKeyWrapper issuerPrivateKey, final PublicKeyWrapper issuerPublicKey,
			final String issuer) throws GeneralSecurityException, CryptoVaultException {
		final long now = System.currentTimeMillis();
		// The serial number is the current time in milliseconds, and notBefore lies 60,000 ms (one
		// minute) before now. For example, now = 1,000,000 gives a notBefore of 940,000, so a
		// checker whose clock is up to a minute behind still sees the certificate as started.
		final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + VALIDITY_MILLIS), new X500Name(subject),
				(PublicKey) subjectPublicKey.getKey());
		final PrivateKey signingKey = (PrivateKey) issuerPrivateKey.getKey();
		// The JCA key algorithm becomes the signature name: "EC" maps to SHA256withECDSA, while
		// "RSA" and "DSA" are used as they stand, giving SHA256withRSA and SHA256withDSA.
		final String algorithm = "SHA256with" + ("EC".equals(signingKey.getAlgorithm()) ? "ECDSA" : signingKey.getAlgorithm());
		final JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(algorithm);
		final JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
		if (config.getJceProviderName() != null) {
			signerBuilder.setProvider(config.getJceProviderName());
			converter.setProvider(config.getJceProviderName());
		}
		try {
			final X509CertificateHolder holder = builder.build(signerBuilder.build(signingKey));
			final X509Certificate certificate = converter.getCertificate(holder);
			// When the issuer public key does not match the signing private key, this throws a
			// GeneralSecurityException, which propagates unwrapped.
			certificate.verify((PublicKey) issuerPublicKey.getKey());
			return new CertificateWrapper(certificate);
		} catch (final OperatorCreationException e) {
			throw new CryptoVaultException(e, ErrorMessages.signerCreationFailed());
		}
	}
}

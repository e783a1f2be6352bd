/*
 * Generates key pairs and X.509 certificates for the tests: selfSigned makes a root, the instance
 * issue method signs a child certificate with this object's key, and record and key hand out the
 * certificate and private key in the wrapper types of either mode. Every certificate goes through
 * the static issue method, which sets the names, validity, basic constraints and extended key
 * usage.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.JcaPrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Key pairs and certificates made for the tests, in the JCE and the Bouncy Castle forms. */
public final class TestKeys {

	static {
		// Registers the Bouncy Castle provider when the class is first used, so JCA lookups by the
		// name BC can succeed afterwards.
		Security.addProvider(new BouncyCastleProvider());
	}

	public final KeyPair pair;
	public final X509Certificate certificate;

	TestKeys(KeyPair pair, X509Certificate certificate) {
		this.pair = pair;
		this.certificate = certificate;
	}

	public static KeyPair pair(String algorithm) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		// EC keys get 256 bits; any other algorithm, such as RSA, gets 2048.
		generator.initialize("EC".equals(algorithm) ? 256 : 2048);
		return generator.generateKeyPair();
	}

	public static String signatureAlgorithm(PrivateKey key) {
		// Builds the JCA signature name from the key algorithm: an RSA key gives SHA256withRSA and
		// an EC key gives SHA256withECDSA.
		return "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
	}

	/** A self-signed certificate for a new key pair. */
	public static TestKeys selfSigned(String algorithm, String subject) throws Exception {
		KeyPair pair = pair(algorithm);
		// Subject and issuer are the same and the certificate is signed by its own key; ca true
		// with pathLength -1 marks it as a CA with no path length limit.
		return new TestKeys(pair, issue(subject, pair.getPublic(), subject, pair.getPrivate(), -1, null, true));
	}

	/** A certificate for a new key pair, issued by this one. */
	public TestKeys issue(String algorithm, String subject, int pathLength, KeyPurposeId purpose) throws Exception {
		KeyPair child = pair(algorithm);
		// The issuer name is copied from this certificate's subject and the child is signed with
		// this pair's private key, so the child verifies against this certificate.
		X500Name issuer = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
		return new TestKeys(child, issue(subject, child.getPublic(), issuer.toString(), pair.getPrivate(), pathLength, purpose, false));
	}

	public static X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey signer, int pathLength,
			KeyPurposeId purpose, boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		// The serial mixes wall-clock and nano time and takes the absolute value to stay
		// non-negative; validity runs from one minute before now to 24 hours after, so small clock
		// differences do not matter.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now ^ System.nanoTime()).abs(),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), key);
		if (ca || pathLength >= 0) {
			// A non-negative pathLength gives a CA constraint with that length; otherwise only ca
			// adds a plain CA constraint, and certificates with neither get no basic constraints.
			builder.addExtension(Extension.basicConstraints, true, pathLength >= 0 ? new BasicConstraints(pathLength) : new BasicConstraints(true));
		}
		if (purpose != null) {
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
			// An OCSP signer also gets the non-critical no-check extension next to the critical
			// extended key usage.
			if (purpose == KeyPurposeId.id_kp_OCSPSigning) {
				builder.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
			}
		}
		X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder(signatureAlgorithm(signer)).build(signer));
		return new JcaX509CertificateConverter().getCertificate(holder);
	}

	public KeyRecord record(boolean jce) throws Exception {
		// JCE mode wraps the certificate object; the other mode rebuilds a holder from its DER
		// encoding.
		return jce ? new CertificateWrapper(certificate) : new CryptoCertificate(new X509CertificateHolder(certificate.getEncoded()));
	}

	public NamedKeyMaterial key(boolean jce) {
		// JCE mode wraps the private key directly; the other mode parses its encoded PKCS#8 form
		// into PrivateKeyInfo.
		return jce ? new JcaPrivateKeyWrapper(pair.getPrivate()) : new PrivateKeyWrapper(PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded()));
	}
}

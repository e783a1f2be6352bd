/*
 * Adapts a JCA X509Certificate to the KeyRecord interface by mapping each record property onto
 * certificate data: the serial number, the issuer and subject names in RFC 4519 form, the key
 * algorithm name, the validity dates, key-usage checks, a SHA-1 fingerprint and the key size. The
 * key algorithm that getOwner finds drives the other checks, since copyFrom and getVersion throw
 * for any key that is neither RSA nor EC.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.CodecUtils;
import co.ralravik.cryptovault.util.messages.CertificateMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * An X.509 certificate for the JCA/JCE objects: the twin of {@link CryptoCertificate}.
 */
public final class CertificateWrapper implements KeyRecord {

	private final X509Certificate certificate;

	public CertificateWrapper(final X509Certificate certificate) {
		assert certificate != null;
		this.certificate = certificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	@Override
	public String getName() {
		// The serial number in decimal.
		return certificate.getSerialNumber().toString();
	}

	@Override
	public String getType() {
		// The issuer distinguished name, decoded from its DER encoding and rendered with RFC 4519
		// attribute names.
		return RFC4519Style.INSTANCE.toString(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()));
	}

	@Override
	public String getAlias() {
		return RFC4519Style.INSTANCE.toString(X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
	}

	@Override
	public String getOwner() {
		// Reads the algorithm OID from the public key's SubjectPublicKeyInfo, so an RSA key gives
		// "RSA", an EC key gives "EC", and an unlisted algorithm gives its dotted OID.
		return AlgorithmNames.nameForOid(
				SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded()).getAlgorithm().getAlgorithm().getId());
	}

	@Override
	public Date getCreationDate() {
		return certificate.getNotBefore();
	}

	@Override
	public Date getExpiryDate() {
		return certificate.getNotAfter();
	}

	@Override
	public SubjectKeyInfoWrapper getPublicInfo() {
		return new SubjectKeyInfoWrapper(SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded()));
	}

	// A missing or non-critical key usage allows the use; otherwise the digitalSignature bit decides.
	@Override
	public boolean isExpired() {
		return keyUsageAllows(0);
	}

	@Override
	public boolean isLocked() {
		return "RSA".equalsIgnoreCase(getOwner());
	}

	// A missing or non-critical key usage allows the use; otherwise the dataEncipherment bit decides.
	@Override
	public boolean isActive() {
		return keyUsageAllows(3);
	}

	private boolean keyUsageAllows(final int bit) {
		final boolean[] usage = certificate.getKeyUsage();
		final Set<String> critical = certificate.getCriticalExtensionOIDs();
		// True when the certificate has no key usage extension, has no critical extensions, or has
		// a key usage that is not marked critical; only a critical key usage lets the requested
		// bit decide.
		return usage == null || critical == null || !critical.contains(Extension.keyUsage.getId()) || usage[bit];
	}

	@Override
	public boolean isValid() {
		return "EC".equalsIgnoreCase(getOwner());
	}

	@Override
	public void lock() throws CryptoVaultException {
		final Date now = new Date();
		// Throws when the current time lies outside notBefore to notAfter; both bounds count as
		// inside, since only after and before are tested.
		if (now.after(certificate.getNotAfter()) || now.before(certificate.getNotBefore())) {
			throw new CryptoVaultException(CertificateMessages.outsideValidityPeriod(getAlias(),
					certificate.getNotBefore(), certificate.getNotAfter()));
		}
	}

	@Override
	public void copyFrom(final KeyRecord issuer) throws CryptoVaultException {
		assert issuer != null;
		// Rejects an issuer whose key is neither RSA nor EC before any signature check is made.
		if (!issuer.isLocked() && !issuer.isValid()) {
			throw new CryptoVaultException(ErrorMessages.unsupportedAlgorithm(issuer.getOwner()));
		}
		try {
			// Checks that this certificate was signed with the issuer certificate's key; any
			// GeneralSecurityException, including one from a mismatched key, becomes an
			// invalid-signature error.
			certificate.verify(((CertificateWrapper) issuer).getCertificate().getPublicKey());
		} catch (final GeneralSecurityException e) {
			throw new CryptoVaultException(e, CertificateMessages.invalidSignature());
		}
	}

	@Override
	public byte[] getData() throws CryptoVaultException {
		try {
			return certificate.getEncoded();
		} catch (final CertificateEncodingException e) {
			throw new CryptoVaultException(e, ErrorMessages.encodingError());
		}
	}

	@Override
	public String getPassword() throws CryptoVaultException {
		try {
			// The hex SHA-1 digest of the DER encoding, that is, the certificate's SHA-1
			// fingerprint: 40 hex characters for the 20-byte digest.
			return CodecUtils.toHex(MessageDigest.getInstance("SHA-1").digest(getData()));
		} catch (final GeneralSecurityException e) {
			throw new CryptoVaultException(e, ErrorMessages.processingError());
		}
	}

	@Override
	public int getVersion() throws CryptoVaultException {
		if (isLocked()) {
			// The key size in bits: the RSA modulus bit length, such as 2048 for a 2048-bit key,
			// or the EC field size, such as 256 for P-256; any other algorithm throws.
			return ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength();
		}
		if (isValid()) {
			return ((ECPublicKey) certificate.getPublicKey()).getParams().getCurve().getField().getFieldSize();
		}
		throw new CryptoVaultException(ErrorMessages.unsupportedAlgorithm(getOwner()));
	}

	@Override
	public String toString() {
		return getAlias();
	}
}

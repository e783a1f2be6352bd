/*
 * Reads every certificate of a key store and arranges them as a tree, linking each certificate to
 * the one whose subject name equals its issuer name. Each node is marked valid when a PKIX path to
 * a self-signed certificate of the same store builds. Construction takes two passes: the first
 * parses all entries and collects the self-signed ones as trust anchors; the second links parents
 * and children and builds paths, which needs the full entry list and anchor set. A node's children
 * form a singly linked list through child and next, in the store's alias order.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.VaultStore;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The tree of the certificates of a key store: each {@link CertificateEntry} under the node of its issuer, valid
 * when a PKIX path from it to a root of the same store builds.
 */
public class CertificateStore {

	/**
	 * Every parsed node, in the order the store enumerates aliases; issuerOf searches it in that
	 * order.
	 */
	private final List<CertificateEntry> entries = new ArrayList<>();

	/**
	 * Self-signed certificates, and certificates whose issuer name matches no subject in this
	 * store.
	 */
	private final List<CertificateEntry> roots = new ArrayList<>();

	/**
	 * Only self-signed certificates; if it stays empty, PKIXBuilderParameters rejects the empty
	 * set and every buildPath call returns a failed outcome.
	 */
	private final Set<TrustAnchor> anchors = new HashSet<>();

	private final List<X509Certificate> certificates = new ArrayList<>();

	public CertificateStore(final VaultStore store) throws CryptoVaultException {
		try {
			final CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (final Enumeration<String> aliases = store.getAliases(); aliases.hasMoreElements();) {
				final String alias = aliases.nextElement();
				final KeyRecord record = store.getEntry(alias);
				// A record whose data fails to parse aborts the whole construction with
				// certificateError.
				final X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(record.getData()));
				final CertificateEntry entry = new CertificateEntry(this);
				entry.setAlias(alias);
				entry.setSerial(certificate.getSerialNumber().toString());
				// Subject and issuer come from the record's getAlias and getType, not from the
				// parsed certificate.
				CertificateEntry.setSubject(entry, record.getAlias());
				CertificateEntry.setIssuer(entry, record.getType());
				CertificateEntry.setCertificate(entry, certificate);
				this.entries.add(entry);
				this.certificates.add(certificate);
				if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
					this.anchors.add(new TrustAnchor(certificate, null));
				}
			}
		} catch (final GeneralSecurityException e) {
			throw new CryptoVaultException(e, SecurityErrorMessages.certificateError());
		}
		for (final CertificateEntry entry : this.entries) {
			// Example: A is self-signed "CN=Root" and B is issued by "CN=Root". A gets null and
			// becomes a root; B gets A as parent and as issuer certificate.
			final CertificateEntry parent = issuerOf(entry);
			if (parent == null) {
				this.roots.add(entry);
			} else {
				CertificateEntry.setParent(entry, parent);
				CertificateEntry.setIssuerCertificate(entry, parent.getCertificate());
				// The child goes to the end of the parent's sibling list, so siblings keep the
				// entries' order.
				if (CertificateEntry.getChildOf(parent) == null) {
					CertificateEntry.setChild(parent, entry);
				} else {
					CertificateEntry sibling = CertificateEntry.getChildOf(parent);
					while (sibling.getNext() != null) {
						sibling = sibling.getNext();
					}
					CertificateEntry.setNext(sibling, entry);
				}
			}
			// Paths are built only after all anchors exist; a failed build is stored as false and
			// never thrown.
			CertificateEntry.setValid(entry, buildPath(entry.getCertificate()).isSuccess());
		}
	}

	/**
	 * First entry whose subject equals this issuer, so of two certificates with the same subject
	 * the earlier wins; null for a self-signed certificate or an issuer the store lacks.
	 */
	private CertificateEntry issuerOf(final CertificateEntry entry) {
		final X509Certificate certificate = entry.getCertificate();
		if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return null;
		}
		for (final CertificateEntry candidate : this.entries) {
			if (candidate.getCertificate().getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Builds a PKIX path from the certificate to a root of this store, with the store's certificates.
	 */
	public PathBuildOutcome buildPath(final X509Certificate certificate) {
		try {
			final X509CertSelector target = new X509CertSelector();
			target.setCertificate(certificate);
			final PKIXBuilderParameters parameters = new PKIXBuilderParameters(this.anchors, target);
			// Revocation is not checked, so no CRL or OCSP data is needed.
			parameters.setRevocationEnabled(false);
			parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(this.certificates)));
			return new PathBuildOutcome((PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters));
		} catch (final GeneralSecurityException | RuntimeException e) {
			// Any security or runtime failure, such as no path or an empty anchor set, becomes a
			// failed outcome instead of an exception.
			return new PathBuildOutcome(e);
		}
	}

	/** The nodes without an issuer in this store. */
	public List<CertificateEntry> getRoots() {
		return Collections.unmodifiableList(this.roots);
	}
}

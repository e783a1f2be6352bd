/*
 * Holds one X.509 certificate with its issuer certificate, subject, alias, serial, issuer and
 * validity flag, and links it to other entries through parent, child and next references so that
 * entries can form a tree. Public getters read the data, and package-level static helpers write
 * it.
 */
package co.ralravik.cryptovault;

import java.security.cert.X509Certificate;

/**
 * A node in a tree of certificates.
 * 
 */
public class CertificateEntry {

	
	/**
	 * Each link stays null until a helper sets it, so a null parent, child or next means no entry
	 * in that direction.
	 */
	private CertificateEntry parent;
	private CertificateEntry child;
	private CertificateEntry next;
	private X509Certificate certificate;
	private X509Certificate issuerCertificate; 
	private String subject;
	private String alias;
	private String serial;
	private String issuer;
	private boolean valid;

	/**
	 * Set once at construction and visible to the package.
	 */
	final CertificateStore owner;
	
	/**
	 * Static, so a change to this flag applies to every entry at once.
	 */
	public static boolean enabled = false; 
	
	
	public CertificateEntry(final CertificateStore owner) {
		this.owner = owner;
		// An entry counts as invalid until setValid marks it otherwise.
		valid = false;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getIssuer() {
		return issuer;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public boolean isValid() {
		return valid;
	}

	public X509Certificate getIssuerCertificate() {
		return issuerCertificate;
	}

	public String getSubject() {
		return subject;
	}

	public CertificateEntry getParent() {
		return parent;
	}
	
	public CertificateEntry getNext() {
		return next;
	}
	
	public CertificateEntry getChild() {
		return child;
	}
	
	
	/** field accessors for use within this package **/
	static String setSubject(CertificateEntry ce, String subject) { ce.subject = subject; return subject; }
	/**
	 * Each setter returns the value it stored, so calls can nest: setParent(setChild(p, c), p)
	 * links c below p in one expression.
	 */
	static CertificateEntry setNext(CertificateEntry ce, CertificateEntry next) { ce.next = next; return next; }
	static X509Certificate setCertificate(CertificateEntry ce, X509Certificate certificate) { ce.certificate = certificate; return certificate; }
	static String getSerial(CertificateEntry ce) { return ce.serial; }
	static String setIssuer(CertificateEntry ce, String issuer) { ce.issuer = issuer; return issuer; }
	static boolean setValid(CertificateEntry ce, boolean valid) { ce.valid = valid; return valid; }
	static boolean isValidOf(CertificateEntry ce) { return ce.valid; }
	static X509Certificate setIssuerCertificate(CertificateEntry ce, X509Certificate issuerCert) { ce.issuerCertificate = issuerCert; return issuerCert; }
	static CertificateEntry setParent(CertificateEntry ce, CertificateEntry parent) { ce.parent = parent; return parent; }
	static CertificateEntry getParentOf(CertificateEntry ce) { return ce.parent; }
	static X509Certificate getIssuerCertificateOf(CertificateEntry ce) { return ce.issuerCertificate; }
	static CertificateEntry setChild(CertificateEntry ce, CertificateEntry child) { ce.child = child; return child; }
	static CertificateEntry getChildOf(CertificateEntry ce) { return ce.child; }
	
}

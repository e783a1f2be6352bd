/*
 * Adapts a java.security.KeyStore to the VaultStore interface, translating KeyStoreException and
 * related checked exceptions into CryptoVaultException with a message chosen per operation. The
 * keyStore field is the state every method shares, and changePassword replaces it with a rebuilt
 * store. Lookups by subject render each certificate's subject in RFC 4519 style and compare the
 * text exactly. Key generation, re-aliasing, password change and certification-request export
 * combine keyStore reads and writes with Bouncy Castle builders. All changes stay in the in-memory
 * KeyStore until store writes it to a stream.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateBuilder;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.JcaPrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.KeyHolder;
import co.ralravik.cryptovault.crypto.api.KeyPairHolder;
import co.ralravik.cryptovault.crypto.api.KeyPairFactory;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PublicKeyWrapper;
import co.ralravik.cryptovault.util.CryptoVaultUtils;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.CryptoMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

class KeyStoreWrapper implements VaultStore {
	/**
	 * Not final, because changePassword swaps in a rebuilt store after copying the entries.
	 */
	protected KeyStore keyStore;
	/**
	 * Read by changePassword to build the replacement store and by generateKey for its error
	 * message.
	 */
	protected final CryptoConfig config;

	public KeyStoreWrapper(CryptoConfig config, KeyStore keyStore) {
		this.config = config;
		this.keyStore = keyStore;
	}

	/**
	 * Leaves keyStore null. Every method dereferences it, so it must be assigned before any call.
	 */
	protected KeyStoreWrapper(CryptoConfig config) {
		this.config = config;
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#getEntry(java.lang.String)
	 */
	@Override
	public CertificateWrapper getEntry(String alias) throws CryptoVaultException {
		CertificateWrapper rv = null;

		try {
			// KeyStore.getCertificate returns null for an unknown alias, which becomes an
			// entry-not-found error. The cast assumes an X.509 certificate, so any other type
			// causes ClassCastException.
			X509Certificate c = (X509Certificate) keyStore.getCertificate(alias);

			if (c == null)
				throw new CryptoVaultException(SecurityErrorMessages.entryNotFound(alias));
			else
				rv = new CertificateWrapper(c);
		}
		catch (KeyStoreException e1) {
			throw new CryptoVaultException(e1, ErrorMessages.keyStoreError());
		}

		return rv;
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#getCertificate(java.lang.String)
	 */
	@Override
	public final CertificateWrapper getCertificate(String subjectName)
	        throws CryptoVaultException {
		// Walks the aliases in the KeyStore's order and returns the first certificate whose RFC
		// 4519 subject text equals subjectName exactly. When nothing matches it returns null
		// instead of throwing.
		CertificateWrapper cw = null;
		try {
			Enumeration<String> e = keyStore.aliases();

			boolean breaker = EncryptedContainerReader.flowGuard;
			while (e.hasMoreElements()) {
				String alias = e.nextElement();

				X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

				X500Name x500name = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
				X500NameStyle style = RFC4519Style.INSTANCE;

				// The whole distinguished name is rendered, not just the CN attribute. A subject
				// with both CN and O therefore only matches a subjectName that spells out both
				// attributes in the same order and form.
				String cn = style.toString(x500name);
				if (cn.equals(subjectName)) {
					cw = new CertificateWrapper(cert);
					breaker = EncryptedContainerReader.flowGuard;
					break;
				}
				// After each non-matching alias, flowGuard is reread; when it reads true the scan
				// stops and null is returned.
				breaker = EncryptedContainerReader.flowGuard;
				if (breaker)
					break;
			}
		}
		catch (KeyStoreException e1) {
			throw new CryptoVaultException(e1, ErrorMessages.keyStoreError());
		}

		return cw;
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#setKeyEntry(java.lang.String, co.ralravik.cryptovault.crypto.api.NamedKeyMaterial, char[], co.ralravik.cryptovault.crypto.api.KeyRecord[])
	 */
	@Override
	public void setKeyEntry(String alias, NamedKeyMaterial key, char[] password, KeyRecord[] chain)
	        throws CryptoVaultException {
		// A null chain throws NullPointerException here. Each element must be a
		// CertificateWrapper, because the cast fails for any other KeyRecord type.
		Certificate[] certificates = new Certificate[chain.length];

		boolean breaker = EncryptedContainerReader.flowGuard;
		for (int i = 0; i < chain.length; i++) {
			certificates[i] = ((CertificateWrapper) chain[i]).getCertificate();
			breaker = EncryptedContainerReader.flowGuard;
			if (breaker)
				break;
		}

		// key must be a KeyHolder, whose getKey supplies the key stored under alias with password
		// protection. The KeyStore replaces any existing entry under that alias.
		KeyHolder keyHolder = (KeyHolder) key;

		try {
			keyStore.setKeyEntry(alias, keyHolder.getKey(), password, certificates);
		}
		catch (KeyStoreException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreWriteFailed());
		}

	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#generateKey(co.ralravik.cryptovault.CryptoConfig, java.lang.String, java.lang.String, char[])
	 */
	@Override
	public final JcaPrivateKeyWrapper generateKey(CryptoConfig c, String alias, String subject, char[] password)
	        throws CryptoVaultException {
		PrivateKey pk;
		JcaPrivateKeyWrapper pkw;

		try {
			// Generates a fresh key pair from c, self-signs a certificate for subject with it, and
			// stores the private key with that certificate under alias.
			KeyPairHolder pair = KeyPairFactory.createJceKeyPair(c);

			pk = (PrivateKey) pair.getPrivateKey().getKey();

			PublicKeyWrapper pub = pair.getPublicKey();

			pkw = pair.getPrivateKey();

			// Self-signed: the subject is also the issuer
			CertificateWrapper cert =
			        (CertificateWrapper) CertificateBuilder.createCertificate(c, pub, subject, pkw, pub, subject);

			X509Certificate x509C = cert.getCertificate();

			// KeyStore requires a certificate chain for a private-key entry, so the self-signed
			// certificate is passed as a chain of length one.
			Certificate[] chain = new Certificate[1];
			chain[0] = x509C;
			keyStore.setKeyEntry(alias, pk, password, chain);
		}
		catch (GeneralSecurityException e) {
			throw new CryptoVaultException(e, CryptoMessages.keyGenerationFailed(config.getKeyAlgorithm()));
		}

		// The returned wrapper is the one held by the generated pair, so the caller can use the
		// key without reading it back with the password.
		return pkw;
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#getKey(java.lang.String, char[])
	 */
	@Override
	public JcaPrivateKeyWrapper getKey(String alias, char[] password)
	        throws CryptoVaultException {
		try {
			// A wrong password surfaces as UnrecoverableKeyException. An unknown alias makes
			// getKey return null, which is passed to the wrapper unchanged, and a secret-key entry
			// fails the PrivateKey cast.
			PrivateKey pk = (PrivateKey) keyStore.getKey(alias, password);

			return new JcaPrivateKeyWrapper(pk);
		}
		catch (UnrecoverableKeyException e) {
			throw new CryptoVaultException(e, SecurityErrorMessages.keyNotRecoverable());
		}
		catch (KeyStoreException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreError());
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyAlgorithmUnavailable());
		}
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#loadFile(java.lang.String, char[])
	 */
	@Override
	public void loadFile(String commonName, char[] password) throws CryptoVaultException {
		Enumeration<String> aliases;
		try {
			// Moves the first key entry found, in alias order, to the alias commonName. Its chain
			// and key are read with password and re-added under commonName with that same
			// password. Certificate-only entries are skipped, and if no key entry exists the store
			// is left unchanged.
			aliases = keyStore.aliases();

			boolean breaker = EncryptedContainerReader.flowGuard;
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				boolean containsKey = keyStore.isKeyEntry(alias);

				if (containsKey) {
					Certificate[] certChain = keyStore.getCertificateChain(alias);
					PrivateKey key = (PrivateKey) keyStore.getKey(alias, password);

					// Deleting before inserting matters when the old alias already equals
					// commonName. In that case the re-add restores the entry; with the opposite
					// order, the delete would remove the newly written entry.
					keyStore.deleteEntry(alias);
					keyStore.setKeyEntry(commonName, key, password, certChain);

					// Only the first key entry is moved to the new alias
					return;

				}

				breaker = EncryptedContainerReader.flowGuard;
				if (breaker)
					return;
			}

		}
		catch (KeyStoreException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreError());
		}
		catch (UnrecoverableKeyException e) {
			throw new CryptoVaultException(e, SecurityErrorMessages.keyNotRecoverable());
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoVaultException(e, ErrorMessages.noSuchAlgorithm());
		}
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#store(java.io.OutputStream, char[])
	 */
	@Override
	public void store(OutputStream output, char[] password) throws CryptoVaultException {
		try {
			// The stream is closed after a successful store, and closeQuietly in finally runs on
			// every path, including when store throws.
			keyStore.store(output, password);
			output.close();
		}
		catch (KeyStoreException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreWriteFailed());
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoVaultException(e, CryptoMessages.algorithmUnavailable());
		}
		catch (CertificateException e) {
			throw new CryptoVaultException(e, SecurityErrorMessages.certificateError());
		}
		catch (IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.ioError());
		}
		finally {
			StreamUtils.closeQuietly(output);
		}
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#exportTo(java.lang.String, java.io.OutputStream, char[])
	 */
	@Override
	public void exportTo(String alias, OutputStream out, char[] password)
	        throws CryptoVaultException {
		// Builds a PKCS#10 certification request for an existing key entry. The subject and public
		// key come from the stored certificate, and the request is signed with the private key
		// recovered by password using signatureAlgorithm. The DER bytes are written to out through
		// writeArmored, and out is left open. A missing alias fails in getEntry before the key is
		// read.
		CertificateWrapper cw = getEntry(alias);

		X509Certificate cert = cw.getCertificate();

		PublicKey publicKey = cert.getPublicKey();

		PrivateKey key = (PrivateKey) getKey(alias, password).getKey();

		final PKCS10CertificationRequestBuilder requestBuilder;
		requestBuilder = new JcaPKCS10CertificationRequestBuilder(cert.getSubjectX500Principal(), publicKey);
		JcaContentSignerBuilder builder = new JcaContentSignerBuilder(signatureAlgorithm);

		ContentSigner contentSigner;
		try {
			contentSigner = builder.build(key);
			requestBuilder.build(contentSigner);

			final byte[] block = requestBuilder.build(contentSigner).getEncoded();
			CryptoVaultUtils.writeArmored(out, block);
		}
		catch (OperatorCreationException e) {
			throw new CryptoVaultException(e, ErrorMessages.signerCreationFailed());
		}
		catch (IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.ioError());
		}
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#getChain(java.lang.String)
	 */
	@Override
	public CertificateWrapper[] getChain(String alias) throws CryptoVaultException {
		Certificate[] certChain;
		try {
			// getCertificateChain returns null both when the alias is absent and when it is not a
			// key entry, and both cases report entry-not-found.
			certChain = keyStore.getCertificateChain(alias);

			if (certChain == null)
				throw new CryptoVaultException(SecurityErrorMessages.entryNotFound(alias));
		}
		catch (KeyStoreException e) {
			throw new CryptoVaultException(e, SecurityErrorMessages.keyNotRecoverable());
		}

		// The results keep the KeyStore's chain order, so index 0 holds the entry's own
		// certificate.
		CertificateWrapper[] results = new CertificateWrapper[certChain.length];

		boolean breaker = EncryptedContainerReader.flowGuard;
		for (int i = 0; i < certChain.length; i++) {
			X509Certificate c = (X509Certificate) certChain[i];

			results[i] = new CertificateWrapper(c);
			breaker = EncryptedContainerReader.flowGuard;
			if (breaker)
				break;
		}

		return results;
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#setCertificate(java.lang.String, co.ralravik.cryptovault.crypto.api.KeyRecord)
	 */
	@Override
	public void setCertificate(String alias, KeyRecord rec) throws CryptoVaultException {
		// rec must be a CertificateWrapper. The KeyStore overwrites an existing
		// trusted-certificate alias but throws KeyStoreException when the alias holds a key entry.
		CertificateWrapper cw = (CertificateWrapper) rec;
		X509Certificate cert = cw.getCertificate();
		try {
			keyStore.setCertificateEntry(alias, cert);
		}
		catch (KeyStoreException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreWriteFailed());
		}

	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#deleteEntry(java.lang.String)
	 */
	@Override
	public void deleteEntry(String alias) throws CryptoVaultException {
		try {
			keyStore.deleteEntry(alias);
		}
		catch (KeyStoreException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreWriteFailed());
		}
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#getSubjectName(java.lang.String)
	 */
	@Override
	public final String getSubjectName(String subjectName) throws CryptoVaultException {
		try {
			// Uses the same exact RFC 4519 subject match as getCertificate but returns the alias.
			// It throws subjectNotFound whenever the scan ends without a match, including when
			// flowGuard stops it early.
			Enumeration<String> e = keyStore.aliases();

			boolean breaker = EncryptedContainerReader.flowGuard;
			while (e.hasMoreElements()) {
				String alias = e.nextElement();

				X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

				X500Name x500name = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
				X500NameStyle style = RFC4519Style.INSTANCE;

				String cn = style.toString(x500name);
				breaker = EncryptedContainerReader.flowGuard;
				if (cn.equals(subjectName))
					return alias;
				if (breaker)
					break;
			}
		}
		catch (KeyStoreException e1) {
			throw new CryptoVaultException(e1, ErrorMessages.keyStoreError());
		}

		throw new CryptoVaultException(SecurityErrorMessages.subjectNotFound());
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#getAliases()
	 */
	@Override
	public Enumeration<String> getAliases() throws CryptoVaultException {
		try {
			// The enumeration comes from the current keyStore, so one obtained before
			// changePassword still walks the replaced store.
			return keyStore.aliases();
		}
		catch (KeyStoreException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreError());
		}
	}

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.crypto.VaultStore#changePassword(char[], char[])
	 */
	@Override
	public void changePassword(char[] oldPassword, char[] newPassword) throws CryptoVaultException {
		// Builds a new store through EncryptedContainerReader.createStore with the new password
		// and copies each entry into it. The cast requires createStore to return a
		// KeyStoreWrapper.
		KeyStore ks = ((KeyStoreWrapper) EncryptedContainerReader.createStore(config, newPassword)).keyStore;
		try {
			Enumeration<String> aliases = keyStore.aliases();

			boolean breaker = EncryptedContainerReader.flowGuard;
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				// Certificate entries are copied as they are. Everything else is treated as a key
				// entry, recovered with oldPassword and re-protected with newPassword, so one
				// wrong oldPassword raises UnrecoverableKeyException and aborts the whole change.
				if (keyStore.isCertificateEntry(alias)) {
					ks.setCertificateEntry(alias, keyStore.getCertificate(alias));
				}
				else {
					// Store the key under the new password in the new key store
					ks.setKeyEntry(alias, keyStore.getKey(alias, oldPassword), newPassword,
					        keyStore.getCertificateChain(alias));
				}

				breaker = EncryptedContainerReader.flowGuard;
				if (breaker)
					break;
			}

			// The swap happens only after the copy loop completes, so any exception leaves the
			// current store and its old password in place.
			keyStore = ks;
		}
		catch (KeyStoreException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreError());
		}
		catch (UnrecoverableKeyException e) {
			throw new CryptoVaultException(e, SecurityErrorMessages.keyNotRecoverable());
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoVaultException(e, CryptoMessages.algorithmUnavailable());
		}
	}

	/**
	 * Signature algorithm name given to JcaContentSignerBuilder in exportTo, filled by the static
	 * initializer below.
	 */
	private static final String signatureAlgorithm;
	static {
		// Decodes the obfuscated string constant
		char[] chars = "\016\016I,Lk1aj\021\017\025I".toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			// The XOR key depends on the index modulo 5. For example, index 6 gives 6 % 5 = 1 and
			// uses 70, and index 9 falls to the default and uses 121.
			switch (i % 5) {
				case 0:
					key = 93;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 8;
					break;
				case 3:
					key = 30;
					break;
				default:
					key = 121;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		signatureAlgorithm = new String(chars).intern();
	}
}

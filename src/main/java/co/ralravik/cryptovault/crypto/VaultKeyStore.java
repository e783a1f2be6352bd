/*
 * Keeps a PKCS#12 key store in memory as an ordered list of safe bags and answers the VaultStore
 * calls by scanning that list. Reading bytes first checks the MAC with the password, then opens
 * each encrypted content info with a password-based decryptor. A key entry is one shrouded key bag
 * plus certificate bags; the key bag and the first certificate share the alias as friendly name
 * and a local key id. Lookups run matcher objects through find; store writes certificate bags
 * through BagWriter and seals the result with a password MAC.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;
import co.ralravik.cryptovault.util.CodecUtils;
import co.ralravik.cryptovault.util.CryptoVaultUtils;
import co.ralravik.cryptovault.util.messages.CryptoMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.operator.bc.BcECContentSignerBuilder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * A PKCS#12 key store of Bouncy Castle objects, kept as its safe bags: certificates in cert bags, keys in shrouded
 * key bags, an entry's alias as the bags' friendly name.
 */
class VaultKeyStore implements VaultStore {

	/** The attribute that marks a trusted certificate entry for Java's PKCS12 key store. */
	private static final ASN1ObjectIdentifier TRUSTED_KEY_USAGE = new ASN1ObjectIdentifier("2.16.840.1.113894.746875.1.1");

	/**
	 * One year of 365 days, 31,536,000,000 ms; the long literal 365L keeps the product from
	 * overflowing int, whose limit is about 2,147,000,000.
	 */
	private static final long VALIDITY_MILLIS = 365L * 24 * 60 * 60 * 1000;

	private final CryptoConfig config;

	/**
	 * Bags in insertion order; store writes them in this order, and find and getChain return the
	 * first match in it.
	 */
	private final List<PKCS12SafeBag> bags = new ArrayList<>();

	VaultKeyStore(final CryptoConfig config) {
		this.config = config;
	}

	/**
	 * Reads a PKCS#12 store, checking its MAC with the password.
	 */
	VaultKeyStore(final CryptoConfig config, final byte[] encoded, final char[] password) throws CryptoVaultException {
		this(config);
		try {
			final PKCS12PfxPdu pfx = new PKCS12PfxPdu(encoded);
			// A container without a MAC is not password-checked here; a wrong password then shows
			// only when encrypted content or a key bag is decrypted.
			if (pfx.hasMac() && !pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password)) {
				throw new CryptoVaultException(SecurityErrorMessages.keyNotRecoverable());
			}
			for (final ContentInfo info : pfx.getContentInfos()) {
				// Only encryptedData content infos need the password to yield their bags; plain
				// data ones are read directly.
				final PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
						? new PKCS12SafeBagFactory(info, decryptorFor(password)) : new PKCS12SafeBagFactory(info);
				for (final PKCS12SafeBag bag : factory.getSafeBags()) {
					this.bags.add(bag);
				}
			}
		} catch (final IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreError());
		} catch (final PKCSException e) {
			throw new CryptoVaultException(e, SecurityErrorMessages.keyNotRecoverable());
		}
	}

	/** The friendly name of a bag, or null. */
	static String aliasOf(final VaultKeyStore store, final PKCS12SafeBag bag) {
		final Attribute attribute = attributeOf(bag, PKCS12SafeBag.friendlyNameAttribute);
		// The first value of the friendly name attribute, as a string; an unnamed bag gives null,
		// which deleteEntry never matches.
		return attribute == null ? null : ((ASN1String) attribute.getAttrValues().getObjectAt(0)).getString();
	}

	/** The local key id of a bag in hex, for a bag without a friendly name, or null. */
	static String fallbackAliasOf(final VaultKeyStore store, final PKCS12SafeBag bag) {
		final Attribute attribute = attributeOf(bag, PKCS12SafeBag.localKeyIdAttribute);
		// The first value of the local key id attribute, as hex text from CodecUtils.
		return attribute == null ? null
				: CodecUtils.toHex(ASN1OctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets());
	}

	/** The encryptor of the bags written with the password. */
	static OutputEncryptor protectionFor(final VaultKeyStore store, final char[] password) {
		// Shrouds key bags with PKCS#12 PBE using SHA-1 and three-key triple DES in CBC mode;
		// setKeyEntry and changePassword both use it.
		return new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
				CBCBlockCipher.newInstance(new DESedeEngine())).build(password);
	}

	/**
	 * Linear scan for the first attribute of the type; null when the bag has none or no attributes
	 * at all.
	 */
	private static Attribute attributeOf(final PKCS12SafeBag bag, final ASN1ObjectIdentifier type) {
		final Attribute[] attributes = bag.getAttributes();
		if (attributes != null) {
			for (final Attribute attribute : attributes) {
				if (attribute.getAttrType().equals(type)) {
					return attribute;
				}
			}
		}
		return null;
	}

	// Reads both the PKCS#12 PBE schemes and PBES2, which Java's PKCS12 key store writes.
	private static InputDecryptorProvider decryptorFor(final char[] password) {
		return new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password);
	}

	/** Runs the matcher over the bags and returns its first answer, or null. */
	private Object find(final BagMatcher matcher) throws CryptoVaultException {
		// Iterates a copy, so a change to the bags while a matcher runs cannot make the loop throw
		// ConcurrentModificationException.
		for (final PKCS12SafeBag bag : new ArrayList<>(this.bags)) {
			final Object found = matcher.match(bag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private PKCS12SafeBag certificateBag(final String alias) throws CryptoVaultException {
		// A missing alias is an error here, unlike getCertificate, which returns null.
		final PKCS12SafeBag bag = (PKCS12SafeBag) find(new CertAliasMatcher(this, null, alias));
		if (bag == null) {
			throw new CryptoVaultException(SecurityErrorMessages.entryNotFound(alias));
		}
		return bag;
	}

	@Override
	public CryptoCertificate getEntry(final String alias) throws CryptoVaultException {
		return new CryptoCertificate((X509CertificateHolder) certificateBag(alias).getBagValue());
	}

	@Override
	public PrivateKeyWrapper getKey(final String alias, final char[] password) throws CryptoVaultException {
		final PKCS12SafeBag bag = (PKCS12SafeBag) find(new KeyBagAliasMatcher(this, null, alias));
		if (bag == null) {
			throw new CryptoVaultException(SecurityErrorMessages.entryNotFound(alias));
		}
		try {
			// The shrouded key is decrypted with the given password; a wrong one fails as
			// keyNotRecoverable.
			return new PrivateKeyWrapper(((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).decryptPrivateKeyInfo(decryptorFor(password)));
		} catch (final PKCSException e) {
			throw new CryptoVaultException(e, SecurityErrorMessages.keyNotRecoverable());
		}
	}

	@Override
	public void setKeyEntry(final String alias, final NamedKeyMaterial key, final char[] password, final KeyRecord[] chain)
			throws CryptoVaultException {
		// Every bag named alias is dropped first, so setting an alias twice replaces the entry
		// instead of adding a second one.
		deleteEntry(alias);
		// The decimal text of System.nanoTime, as bytes, is a time-based id tying the key bag to
		// its first certificate.
		final DEROctetString keyId = new DEROctetString(String.valueOf(System.nanoTime()).getBytes());
		// key must be a PrivateKeyWrapper, or the cast fails.
		final PKCS12SafeBagBuilder keyBag = new PKCS12SafeBagBuilder(((PrivateKeyWrapper) key).getKeyInfo(),
				protectionFor(this, password));
		this.bags.add(keyBag.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(alias))
				.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, keyId).build());
		for (int i = 0; i < chain.length; i++) {
			final PKCS12SafeBagBuilder certBag = certificateBagBuilder(chain[i]);
			// Only the first certificate, the key's own, carries the alias and key id; the rest
			// stay unnamed.
			if (i == 0) {
				certBag.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(alias))
						.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, keyId);
			}
			final PKCS12SafeBag bag = certBag.build();
			// a CA certificate that the store already holds unnamed is not added again
			if (i == 0 || this.bags.stream().noneMatch(held -> aliasOf(this, held) == null && bag.getBagValue().equals(held.getBagValue()))) {
				this.bags.add(bag);
			}
		}
	}

	private static PKCS12SafeBagBuilder certificateBagBuilder(final KeyRecord certificate) throws CryptoVaultException {
		try {
			return new PKCS12SafeBagBuilder(((CryptoCertificate) certificate).getCertificate());
		} catch (final IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.encodingError());
		}
	}

	@Override
	public PrivateKeyWrapper generateKey(final CryptoConfig c, final String alias, final String subject, final char[] password)
			throws CryptoVaultException {
		final AsymmetricCipherKeyPair pair;
		final SecureRandom random = new SecureRandom();
		// The algorithm comes from parameter c, not this.config, and is compared without regard to
		// case; any value but EC or RSA fails.
		if ("EC".equalsIgnoreCase(c.getKeyAlgorithm())) {
			final ECKeyPairGenerator generator = new ECKeyPairGenerator();
			// EC keys use the named curve secp256r1.
			final ASN1ObjectIdentifier curve = SECObjectIdentifiers.secp256r1;
			generator.init(new ECKeyGenerationParameters(new ECNamedDomainParameters(curve, ECNamedCurveTable.getByOID(curve)), random));
			pair = generator.generateKeyPair();
		} else if ("RSA".equalsIgnoreCase(c.getKeyAlgorithm())) {
			final RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
			// RSA keys get public exponent 65537, a 2048-bit modulus and prime certainty 100.
			generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, 2048, 100));
			pair = generator.generateKeyPair();
		} else {
			throw new CryptoVaultException(CryptoMessages.keyGenerationFailed(c.getKeyAlgorithm()));
		}
		try {
			final PrivateKeyWrapper key = new PrivateKeyWrapper(PrivateKeyInfoFactory.createPrivateKeyInfo(pair.getPrivate()));
			final SubjectPublicKeyInfo publicKey = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic());
			// The current time serves as serial number and as the base of validity: notBefore is
			// 60,000 ms earlier and notAfter one year later. Example: now = 1,000,000 gives
			// 940,000 and 31,537,000,000.
			final long now = System.currentTimeMillis();
			// The same name is subject and issuer, so the certificate is self-signed by the new
			// key.
			final X500Name name = new X500Name(subject);
			final X509CertificateHolder certificate = new X509v3CertificateBuilder(name, BigInteger.valueOf(now),
					new Date(now - 60000), new Date(now + VALIDITY_MILLIS), name, publicKey).build(signerFor(key));
			// Stored as a key entry whose chain is only this certificate, replacing any entry of
			// the same alias.
			setKeyEntry(alias, key, password, new KeyRecord[] { new CryptoCertificate(certificate) });
			return key;
		} catch (final IOException e) {
			throw new CryptoVaultException(e, CryptoMessages.keyGenerationFailed(c.getKeyAlgorithm()));
		}
	}

	/** A signer with the private key: SHA256withRSA or SHA256withECDSA. */
	private static ContentSigner signerFor(final PrivateKeyWrapper key) throws CryptoVaultException {
		// Only an algorithm of exactly "EC" picks ECDSA, and every other key is treated as RSA.
		// The digest identifier is derived from the signature algorithm, SHA-256 for both.
		final boolean ec = "EC".equals(key.getAlgorithm());
		final AlgorithmIdentifier signature = new DefaultSignatureAlgorithmIdentifierFinder().find(ec ? "SHA256withECDSA" : "SHA256withRSA");
		final AlgorithmIdentifier digest = new DefaultDigestAlgorithmIdentifierFinder().find(signature);
		try {
			final AsymmetricKeyParameter parameter = PrivateKeyFactory.createKey(key.getKeyInfo());
			return ec ? new BcECContentSignerBuilder(signature, digest).build(parameter)
					: new BcRSAContentSignerBuilder(signature, digest).build(parameter);
		} catch (final IOException | OperatorCreationException e) {
			throw new CryptoVaultException(e, ErrorMessages.signerCreationFailed());
		}
	}

	@Override
	public void loadFile(final String commonName, final char[] password) throws CryptoVaultException {
		final String alias = (String) find(new KeyBagAliasFinder(this));
		if (alias == null) {
			// When the finder reports no alias, the store is left unchanged.
			return;
		}
		// Key and chain are read before deleteEntry removes their bags; afterwards they could not
		// be found.
		final PrivateKeyWrapper key = getKey(alias, password);
		final KeyRecord[] chain = getChain(alias);
		deleteEntry(alias);
		// Re-adding under commonName also drops any entry that already had that name.
		setKeyEntry(commonName, key, password, chain);
	}

	@Override
	public void store(final OutputStream output, final char[] password) throws CryptoVaultException {
		final PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
		// Certificate bags go through BagWriter, which gets the builder and the password; every
		// other bag is added unchanged through addData.
		final BagWriter writer = new BagWriter(this, new Object[] { builder }, password);
		try {
			for (final PKCS12SafeBag bag : this.bags) {
				if (bag.getType().equals(PKCSObjectIdentifiers.certBag)) {
					writer.match(bag);
				} else {
					builder.addData(bag);
				}
			}
			// The whole PFX is sealed with a password MAC and written at once; the caller's stream
			// is then closed.
			output.write(builder.build(new BcPKCS12MacCalculatorBuilder(), password).getEncoded());
			output.close();
		} catch (final IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.ioError());
		} catch (final PKCSException e) {
			throw new CryptoVaultException(e, ErrorMessages.keyStoreWriteFailed());
		}
	}

	@Override
	public void exportTo(final String alias, final OutputStream out, final char[] password) throws CryptoVaultException {
		// Both calls throw entryNotFound for an unknown alias, and getKey also needs the right
		// password.
		final X509CertificateHolder certificate = getEntry(alias).getCertificate();
		final PrivateKeyWrapper key = getKey(alias, password);
		try {
			// A PKCS#10 request with the certificate's subject and public key, signed by the
			// private key, written in armored form.
			final byte[] request = new BcPKCS10CertificationRequestBuilder(certificate.getSubject(),
					PublicKeyFactory.createKey(certificate.getSubjectPublicKeyInfo())).build(signerFor(key)).getEncoded();
			CryptoVaultUtils.writeArmored(out, request);
		} catch (final IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.ioError());
		}
	}

	@Override
	public CryptoCertificate[] getChain(final String alias) throws CryptoVaultException {
		final List<CryptoCertificate> chain = new ArrayList<>();
		X509CertificateHolder certificate = getEntry(alias).getCertificate();
		chain.add(new CryptoCertificate(certificate));
		// Climbs by matching each issuer name to a certificate bag's subject, first match winning,
		// and stops at a self-issued certificate or an issuer not held. Example: a leaf issued by
		// a self-signed CA gives [leaf, CA]; without the CA bag it gives [leaf].
		while (!certificate.getIssuer().equals(certificate.getSubject())) {
			X509CertificateHolder issuer = null;
			for (final PKCS12SafeBag bag : this.bags) {
				if (bag.getType().equals(PKCSObjectIdentifiers.certBag)
						&& ((X509CertificateHolder) bag.getBagValue()).getSubject().equals(certificate.getIssuer())) {
					issuer = (X509CertificateHolder) bag.getBagValue();
					break;
				}
			}
			if (issuer == null) {
				break;
			}
			certificate = issuer;
			chain.add(new CryptoCertificate(certificate));
		}
		return chain.toArray(new CryptoCertificate[0]);
	}

	@Override
	public void setCertificate(final String alias, final KeyRecord entry) throws CryptoVaultException {
		deleteEntry(alias);
		// A trusted certificate entry: the bag carries the alias and the trust attribute with
		// anyExtendedKeyUsage, but no local key id and no key.
		this.bags.add(certificateBagBuilder(entry).addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(alias))
				.addBagAttribute(TRUSTED_KEY_USAGE, KeyPurposeId.anyExtendedKeyUsage.toOID()).build());
	}

	@Override
	public CryptoCertificate getCertificate(final String subjectName) throws CryptoVaultException {
		// Returns null when no certificate matches, where getEntry would throw.
		return (CryptoCertificate) find(new CertSubjectMatcher(this, null, subjectName));
	}

	@Override
	public void deleteEntry(final String alias) throws CryptoVaultException {
		// Removes every bag, key or certificate, whose friendly name equals alias; unnamed bags
		// stay. alias must not be null, since equals is called on it.
		this.bags.removeIf(bag -> alias.equals(aliasOf(this, bag)));
	}

	@Override
	public String getSubjectName(final String subjectName) throws CryptoVaultException {
		final String alias = (String) find(new CertSubjectFinder(this, null, subjectName));
		if (alias == null) {
			// An unknown subject name is an error rather than null.
			throw new CryptoVaultException(SecurityErrorMessages.subjectNotFound());
		}
		return alias;
	}

	@Override
	public Enumeration<String> getAliases() throws CryptoVaultException {
		final Vector<String> aliases = new Vector<>();
		// The collector fills aliases as it visits bags; find's result is ignored and nulls are
		// removed afterwards.
		find(new CertAliasCollector(this, null, aliases));
		aliases.removeIf(alias -> alias == null);
		return aliases.elements();
	}

	@Override
	public void changePassword(final char[] oldPassword, final char[] newPassword) throws CryptoVaultException {
		// Only shrouded key bags are re-encrypted, each in place at its index; certificate bags
		// keep their encoding. If a key fails to decrypt, the keys before it already carry the new
		// password.
		for (int i = 0; i < this.bags.size(); i++) {
			final PKCS12SafeBag bag = this.bags.get(i);
			if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
				final PrivateKeyInfo key;
				try {
					key = ((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).decryptPrivateKeyInfo(decryptorFor(oldPassword));
				} catch (final PKCSException e) {
					throw new CryptoVaultException(e, SecurityErrorMessages.keyNotRecoverable());
				}
				final PKCS12SafeBagBuilder builder = new PKCS12SafeBagBuilder(key, protectionFor(this, newPassword));
				for (final Attribute attribute : bag.getAttributes()) {
					// Each attribute is copied with its first value only.
					builder.addBagAttribute(attribute.getAttrType(), attribute.getAttrValues().getObjectAt(0));
				}
				this.bags.set(i, builder.build());
			}
		}
	}
}

package co.ralravik.cryptovault.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.ralravik.cryptovault.CertificateEntry;
import co.ralravik.cryptovault.CertificateStore;
import co.ralravik.cryptovault.DefaultVaultSettings;
import co.ralravik.cryptovault.TestKeys;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.KeyAndCertificate;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.util.messages.CertificateMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.junit.jupiter.api.Test;

class PemAndCertificatesTest {

	static String pem(Object... objects) throws Exception {
		StringWriter text = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
			for (Object object : objects) {
				writer.writeObject(object);
			}
		}
		return text.toString();
	}

	static ByteArrayInputStream in(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	@Test
	void readsPemKeysAndCertificates() throws Exception {
		TestKeys rsa = TestKeys.selfSigned("RSA", "CN=Pem");
		PemObject pkcs8 = new PemObject("PRIVATE KEY", rsa.pair.getPrivate().getEncoded());
		String keyAndCertificate = pem(pkcs8, rsa.certificate);
		for (boolean jce : new boolean[] { true, false }) {
			DefaultVaultSettings config = KeyStoresTest.settings(jce);
			KeyAndCertificate pair = KeyPemLoader.readKeyAndCertificate(config, in(keyAndCertificate));
			assertArrayEquals(rsa.pair.getPrivate().getEncoded(), pair.getKeyMaterial().getEncoded());
			assertArrayEquals(rsa.certificate.getEncoded(), pair.getKeyRecord().getData());
			assertArrayEquals(rsa.pair.getPrivate().getEncoded(), KeyPemLoader.readPrivateKey(config, in(pem(pkcs8))).getEncoded());
		}
		DefaultVaultSettings bc = KeyStoresTest.settings(false);
		String openSsl = pem(rsa.pair);
		assertTrue(openSsl.startsWith("-----BEGIN RSA PRIVATE KEY-----"));
		assertArrayEquals(rsa.pair.getPrivate().getEncoded(), KeyPemLoader.readPrivateKey(bc, in(openSsl)).getEncoded());
		CryptoVaultException e = assertThrows(CryptoVaultException.class, () -> KeyPemLoader.readPrivateKey(bc, in(pem(rsa.certificate))));
		assertEquals(ErrorMessages.keyStoreError().getCode(), e.getReturnMessage().getCode());
	}

	static X509Certificate certificate(KeyPair pair, long notBefore, long notAfter, KeyUsage usage) throws Exception {
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Usage"), BigInteger.TEN,
				new Date(notBefore), new Date(notAfter), new X500Name("CN=Usage"), pair.getPublic());
		if (usage != null) {
			builder.addExtension(Extension.keyUsage, true, usage);
		}
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder(TestKeys.signatureAlgorithm(pair.getPrivate())).build(pair.getPrivate())));
	}

	static KeyRecord record(boolean jce, X509Certificate certificate) throws Exception {
		return KeyStoresTest.chain(jce, certificate)[0];
	}

	@Test
	void certificateChecksInBothClasses() throws Exception {
		TestKeys rsaCa = TestKeys.selfSigned("RSA", "CN=RSA CA");
		TestKeys ecCa = TestKeys.selfSigned("EC", "CN=EC CA");
		TestKeys byRsa = rsaCa.issue("EC", "CN=Issued by RSA", -1, null);
		TestKeys byEc = ecCa.issue("RSA", "CN=Issued by EC", -1, null);
		KeyPair pair = TestKeys.pair("RSA");
		long now = System.currentTimeMillis();
		for (boolean jce : new boolean[] { true, false }) {
			byRsa.record(jce).copyFrom(rsaCa.record(jce));
			byEc.record(jce).copyFrom(ecCa.record(jce));
			CryptoVaultException e = assertThrows(CryptoVaultException.class, () -> byEc.record(jce).copyFrom(rsaCa.record(jce)));
			assertEquals(CertificateMessages.invalidSignature().getCode(), e.getReturnMessage().getCode(), "jce=" + jce);

			assertEquals(2048, rsaCa.record(jce).getVersion());
			assertEquals(256, ecCa.record(jce).getVersion());

			rsaCa.record(jce).lock();
			KeyRecord expired = record(jce, certificate(pair, now - 2000000, now - 1000000, null));
			e = assertThrows(CryptoVaultException.class, expired::lock);
			assertEquals(CertificateMessages.outsideValidityPeriod("", null, null).getCode(), e.getReturnMessage().getCode());

			KeyRecord signing = record(jce, certificate(pair, now - 1000, now + 100000, new KeyUsage(KeyUsage.digitalSignature)));
			KeyRecord enciphering = record(jce, certificate(pair, now - 1000, now + 100000, new KeyUsage(KeyUsage.dataEncipherment)));
			assertTrue(signing.isExpired() && !signing.isActive(), "jce=" + jce);
			assertTrue(!enciphering.isExpired() && enciphering.isActive(), "jce=" + jce);
			assertTrue(expired.isExpired() && expired.isActive(), "no key usage, jce=" + jce);

			String fingerprint = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(rsaCa.certificate.getEncoded()));
			assertEquals(fingerprint, rsaCa.record(jce).getPassword());
		}
	}

	@Test
	void certificateStoreBuildsTheIssuerTree() throws Exception {
		TestKeys root = TestKeys.selfSigned("RSA", "CN=Root");
		TestKeys intermediate = root.issue("RSA", "CN=Intermediate", 0, null);
		TestKeys leaf = intermediate.issue("EC", "CN=Leaf", -1, null);
		TestKeys sibling = root.issue("EC", "CN=Sibling", -1, null);
		TestKeys stranger = TestKeys.selfSigned("RSA", "CN=Stranger").issue("RSA", "CN=Orphan", -1, null);

		DefaultVaultSettings config = KeyStoresTest.settings(true);
		VaultStore store = EncryptedContainerReader.createStore(config, KeyStoresTest.PASSWORD);
		store.setCertificate("root", record(true, root.certificate));
		store.setCertificate("intermediate", record(true, intermediate.certificate));
		store.setCertificate("sibling", record(true, sibling.certificate));
		store.setKeyEntry("leaf", leaf.key(true), KeyStoresTest.PASSWORD,
				KeyStoresTest.chain(true, leaf.certificate, intermediate.certificate, root.certificate));
		store.setCertificate("orphan", record(true, stranger.certificate));

		CertificateStore tree = new CertificateStore(store);
		List<CertificateEntry> roots = tree.getRoots();
		assertEquals(2, roots.size());
		CertificateEntry top = roots.stream().filter(r -> "root".equals(r.getAlias())).findFirst().get();
		CertificateEntry orphan = roots.stream().filter(r -> "orphan".equals(r.getAlias())).findFirst().get();
		assertFalse(orphan.isValid());
		assertNull(orphan.getChild());

		CertificateEntry first = top.getChild();
		CertificateEntry second = first.getNext();
		assertNull(second.getNext());
		CertificateEntry inter = "intermediate".equals(first.getAlias()) ? first : second;
		assertEquals("cn=Intermediate", inter.getSubject());
		assertEquals("cn=Root", inter.getIssuer());
		assertSame(top, inter.getParent());
		assertEquals(root.certificate, inter.getIssuerCertificate());
		CertificateEntry leafEntry = inter.getChild();
		assertEquals("leaf", leafEntry.getAlias());
		assertTrue(leafEntry.isValid() && inter.isValid() && top.isValid());
		assertEquals(2, tree.buildPath(leaf.certificate).getResult().getCertPath().getCertificates().size());
		assertFalse(tree.buildPath(stranger.certificate).isSuccess());
	}
}

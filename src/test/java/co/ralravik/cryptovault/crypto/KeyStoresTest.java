package co.ralravik.cryptovault.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.ralravik.cryptovault.DefaultVaultSettings;
import co.ralravik.cryptovault.TestKeys;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.JcaPrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

class KeyStoresTest {

	static final char[] PASSWORD = "store-pass".toCharArray();

	static DefaultVaultSettings settings(boolean jce) {
		DefaultVaultSettings settings = new DefaultVaultSettings();
		settings.setJceEnabled(jce);
		return settings;
	}

	static List<String> aliases(VaultStore store) throws Exception {
		List<String> aliases = Collections.list(store.getAliases());
		Collections.sort(aliases);
		return aliases;
	}

	static byte[] stored(VaultStore store) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, PASSWORD);
		return out.toByteArray();
	}

	static KeyRecord[] chain(boolean jce, X509Certificate... certificates) throws Exception {
		KeyRecord[] chain = new KeyRecord[certificates.length];
		for (int i = 0; i < chain.length; i++) {
			chain[i] = jce ? new CertificateWrapper(certificates[i]) : new CryptoCertificate(new X509CertificateHolder(certificates[i].getEncoded()));
		}
		return chain;
	}

	static NamedKeyMaterial key(boolean jce, PrivateKey key) {
		return jce ? new JcaPrivateKeyWrapper(key) : new PrivateKeyWrapper(PrivateKeyInfo.getInstance(key.getEncoded()));
	}

	/** Every VaultStore job of one mode, and the stored container read back by a second store. */
	void storeJobs(boolean jce) throws Exception {
		DefaultVaultSettings config = settings(jce);
		VaultStore store = EncryptedContainerReader.createStore(config, PASSWORD);
		assertEquals(List.of(), aliases(store));

		NamedKeyMaterial generated = store.generateKey(config, "host", "CN=Host", PASSWORD);
		KeyRecord entry = store.getEntry("host");
		assertEquals("cn=Host", entry.getAlias());
		assertEquals("RSA", entry.getOwner());
		assertArrayEquals(generated.getEncoded(), store.getKey("host", PASSWORD).getEncoded());
		assertEquals(1, store.getChain("host").length);
		assertEquals("cn=Host", store.getCertificate("cn=Host").getAlias());
		assertEquals("host", store.getSubjectName("cn=Host"));
		assertEquals(jce ? CertificateWrapper.class : CryptoCertificate.class, entry.getClass());

		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		KeyPair pair = rsa.generateKeyPair();
		X509Certificate certificate = TestKeys.issue("CN=Imported", pair.getPublic(), "CN=Imported", pair.getPrivate(), -1, null, true);
		store.setKeyEntry("imported", key(jce, pair.getPrivate()), PASSWORD, chain(jce, certificate));
		store.setCertificate("trusted", chain(jce, certificate)[0]);
		assertEquals(List.of("host", "imported", "trusted"), aliases(store));
		assertArrayEquals(certificate.getEncoded(), store.getEntry("trusted").getData());
		store.deleteEntry("trusted");
		assertEquals(List.of("host", "imported"), aliases(store));

		ByteArrayOutputStream csr = new ByteArrayOutputStream();
		store.exportTo("host", csr, PASSWORD);
		try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(csr.toByteArray())))) {
			PKCS10CertificationRequest request = (PKCS10CertificationRequest) parser.readObject();
			assertEquals("CN=Host", request.getSubject().toString());
			assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
		}

		VaultStore reopened = EncryptedContainerReader.openStore(config, stored(store), PASSWORD);
		assertEquals(aliases(store), aliases(reopened));
		for (String alias : aliases(store)) {
			assertArrayEquals(store.getEntry(alias).getData(), reopened.getEntry(alias).getData());
			assertArrayEquals(store.getKey(alias, PASSWORD).getEncoded(), reopened.getKey(alias, PASSWORD).getEncoded());
		}

		char[] newPassword = "changed".toCharArray();
		reopened.changePassword(PASSWORD, newPassword);
		assertArrayEquals(generated.getEncoded(), reopened.getKey("host", newPassword).getEncoded());
		CryptoVaultException e = assertThrows(CryptoVaultException.class, () -> reopened.getKey("host", PASSWORD));
		assertEquals(SecurityErrorMessages.keyNotRecoverable().getCode(), e.getReturnMessage().getCode());

		VaultStore single = EncryptedContainerReader.createStore(config, PASSWORD);
		single.setKeyEntry("old-name", key(jce, pair.getPrivate()), PASSWORD, chain(jce, certificate));
		single.loadFile("new-name", PASSWORD);
		assertEquals(List.of("new-name"), aliases(single));
		assertArrayEquals(pair.getPrivate().getEncoded(), single.getKey("new-name", PASSWORD).getEncoded());

		e = assertThrows(CryptoVaultException.class, () -> store.getEntry("unknown"));
		assertEquals(SecurityErrorMessages.entryNotFound("unknown").getCode(), e.getReturnMessage().getCode());
	}

	@Test
	void keyStoreWrapperJobs() throws Exception {
		storeJobs(true);
	}

	@Test
	void vaultKeyStoreJobs() throws Exception {
		storeJobs(false);
	}

	@Test
	void vaultKeyStoreAndJavaPkcs12ReadEachOther() throws Exception {
		DefaultVaultSettings config = settings(false);
		VaultStore store = EncryptedContainerReader.createStore(config, PASSWORD);
		store.generateKey(config, "first", "CN=First", PASSWORD);
		store.generateKey(config, "second", "CN=Second", PASSWORD);

		KeyStore java = KeyStore.getInstance("PKCS12");
		java.load(new ByteArrayInputStream(stored(store)), PASSWORD);
		assertEquals(List.of("first", "second"), sorted(Collections.list(java.aliases())));
		for (String alias : List.of("first", "second")) {
			assertArrayEquals(store.getKey(alias, PASSWORD).getEncoded(), java.getKey(alias, PASSWORD).getEncoded());
			assertArrayEquals(store.getEntry(alias).getData(), java.getCertificate(alias).getEncoded());
		}

		KeyStore written = KeyStore.getInstance("PKCS12");
		written.load(null, PASSWORD);
		Certificate certificate = java.getCertificate("first");
		written.setKeyEntry("java", java.getKey("first", PASSWORD), PASSWORD, new Certificate[] { certificate });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		written.store(out, PASSWORD);
		VaultStore read = EncryptedContainerReader.openStore(config, out.toByteArray(), PASSWORD);
		assertEquals(List.of("java"), aliases(read));
		assertArrayEquals(certificate.getEncoded(), read.getEntry("java").getData());
		assertArrayEquals(java.getKey("first", PASSWORD).getEncoded(), read.getKey("java", PASSWORD).getEncoded());
	}

	static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<>(list);
		Collections.sort(copy);
		return copy;
	}
}

/*
 * Exercises token keys: TokenKeyManager creates, lists, certifies and removes named keys,
 * TokenKeyStore stores an alias with its certificate and reads them back, and CipherFactory signs
 * and decrypts with such a key in both JCE modes. All token files live in one temporary folder,
 * which the cryptovault.token.dir system property points at before any test runs. Native failures
 * are checked in this JVM and in a child JVM started without the token library on its library
 * path.
 */
package co.ralravik.cryptovault;

import static co.ralravik.cryptovault.StreamTasksTest.DATA;
import static co.ralravik.cryptovault.StreamTasksTest.in;
import static co.ralravik.cryptovault.SecretsAndSettingsTest.assertFailsWith;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.token.TokenCipherAdapter;
import co.ralravik.cryptovault.crypto.api.token.TokenCipherConnector;
import co.ralravik.cryptovault.crypto.api.token.TokenKey;
import co.ralravik.cryptovault.crypto.api.token.TokenKeyStore;
import co.ralravik.cryptovault.model.api.token.TokenKeyManager;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokenTest {

	@TempDir
	static Path tokenFolder;

	@BeforeAll
	static void pointAtTokenFolder() {
		// Set before any test touches TokenKeyManager, so token files, such as the pin file read
		// later, are written to the temporary folder.
		System.setProperty("cryptovault.token.dir", tokenFolder.toString());
	}

	static X509Certificate certificate(String base64) throws Exception {
		// Decodes Base64 text to DER bytes and parses them as an X.509 certificate.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
	}

	static PKCS10CertificationRequest csr(String pem) throws Exception {
		try (PEMParser parser = new PEMParser(new StringReader(pem))) {
			PKCS10CertificationRequest request = (PKCS10CertificationRequest) parser.readObject();
			// The request is only accepted if its signature verifies with the public key it
			// carries.
			assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
			return request;
		}
	}

	@Test
	void tokenKeyManagerJobs() throws Exception {
		TokenKeyManager manager = TokenKeyManager.getInstance();
		// The subject is given as separate parts; a comma inside a part must come out escaped in
		// the certificate and CSR subjects instead of starting another component.
		manager.createKeystoreFromParts("managed", new String[] { "CN=Token Key", "O=Acme, Inc" });
		assertTrue(Arrays.asList(manager.listProviderKeys()).contains("managed"));
		X509Certificate selfSigned = certificate(manager.fetchTokenKeyCertificate("managed"));
		assertEquals(new X500Name("CN=Token Key,O=Acme\\, Inc"), X500Name.getInstance(selfSigned.getSubjectX500Principal().getEncoded()));

		// The CSR is signed by the token key and issued by a test CA; importCertificate then
		// replaces the stored certificate, so the fetched one must equal the issued one.
		PKCS10CertificationRequest request = csr(manager.generateCsr("managed"));
		assertEquals(new X500Name("CN=Token Key,O=Acme\\, Inc"), request.getSubject());
		TestKeys ca = TestKeys.selfSigned("RSA", "CN=Token CA");
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Token CA"), BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), request.getSubject(), request.getSubjectPublicKeyInfo());
		X509Certificate issued = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.pair.getPrivate())));
		manager.importCertificate("managed", Base64.getEncoder().encode(issued.getEncoded()));
		assertEquals(issued, certificate(manager.fetchTokenKeyCertificate("managed")));

		// The pin is expected as plain text in a file named after the key.
		manager.setPinProperty("managed", "1234".toCharArray());
		assertEquals("1234", Files.readString(tokenFolder.resolve("managed.pin")));
		// After removal the key is no longer listed, and generating a CSR for it fails with a
		// description mentioning no such token key.
		manager.removeKeystore("managed");
		assertFalse(Arrays.asList(manager.listProviderKeys()).contains("managed"));
		CryptoVaultException e = org.junit.jupiter.api.Assertions.assertThrows(CryptoVaultException.class, () -> manager.generateCsr("managed"));
		assertTrue(e.getReturnMessage().getDescription().contains("no such token key"));
	}

	/** A token key "signer" with its certificate, kept in a TokenKeyStore and read back from its stored bytes. */
	static TokenKeyStore tokenStore(boolean jce) throws Exception {
		// Creates the signer key, stores its certificate under a fixed alias, writes the store out
		// and returns a new store parsed from those bytes with a pin, so callers only see the
		// read-back state.
		TokenKeyManager.getInstance().createKeystoreFromParts("signer", new String[] { "CN=Token Signer" });
		DefaultVaultSettings config = StreamTasksTest.settings(jce);
		TokenKeyStore store = new TokenKeyStore(config);
		store.setTokenId("signer");
		X509Certificate certificate = certificate(TokenKeyManager.getInstance().fetchTokenKeyCertificate("signer"));
		store.setCertificate("token-alias", new CertificateWrapper(certificate));
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		store.store(stored, null);
		return new TokenKeyStore(stored.toByteArray(), "0000".toCharArray(), config);
	}

	@Test
	void tokenKeyStoreReadsBackWhatItStores() throws Exception {
		TokenKeyStore store = tokenStore(true);
		assertEquals("signer", store.getTokenId());
		// The entry's alias is the certificate subject with a lowercase attribute type, while
		// getKey returns a TokenKey whose id is the alias and whose value is the token id.
		assertEquals("cn=Token Signer", store.getEntry("token-alias").getAlias());
		TokenKey key = (TokenKey) store.getKey("token-alias", null);
		assertEquals("token-alias", key.getKeyId());
		assertEquals("signer", key.getKeyValue());
		ByteArrayOutputStream csr = new ByteArrayOutputStream();
		// exportTo writes a PEM certificate request for the named token, with the key's subject.
		store.exportTo("signer", csr, null);
		assertEquals(new X500Name("CN=Token Signer"), csr(csr.toString()).getSubject());

		// A store holding only a token id and no entries must also round-trip, read back with a
		// null password.
		TokenKeyStore bare = new TokenKeyStore(StreamTasksTest.settings(true));
		bare.setTokenId("signer");
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		bare.store(stored, null);
		assertEquals("signer", new TokenKeyStore(stored.toByteArray(), null, StreamTasksTest.settings(true)).getTokenId());
	}

	@Test
	void signsAndDecryptsWithATokenKeyInBothModes() throws Exception {
		for (boolean jce : new boolean[] { true, false }) {
			// A new store is built in each mode, and the certificate fetched from the manager is
			// the one its key signs with.
			TokenKeyStore store = tokenStore(jce);
			X509Certificate certificate = certificate(TokenKeyManager.getInstance().fetchTokenKeyCertificate("signer"));
			CipherFactory factory = new CipherFactory(StreamTasksTest.settings(jce));

			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			// The CMS signature made through the token key must verify against the token key's
			// certificate.
			factory.sign(in(DATA), signed, store.getEntry("token-alias"), store.getKey("token-alias", null));
			SignerInformation signer = new CMSSignedData(signed.toByteArray()).getSignerInfos().getSigners().iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)), "jce=" + jce);

			// Envelopes DATA for the token certificate with AES-256-CBC and key transport using
			// plain Bouncy Castle, and decrypt must recover it with the token key.
			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
			byte[] message = generator.generate(new CMSProcessableByteArray(DATA), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
			ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
			factory.decrypt(in(message), decrypted, store.getEntry("token-alias"), store.getKey("token-alias", null));
			assertArrayEquals(DATA, decrypted.toByteArray(), "jce=" + jce);
		}
	}

	@Test
	void tokenFailuresSurfaceAsCryptoVaultExceptions() throws Exception {
		// An unknown key name fails inside the native layer and is reported with the
		// native-operation-failed code.
		assertFailsWith(SecurityErrorMessages.nativeOperationFailed("").getCode(), () -> new TokenCipherAdapter(new TokenKey("k", "no-such-key")));

		// java.library.path is read when a JVM starts, so testing a missing library needs a child
		// JVM pointed at this empty folder.
		File noLibrary = tokenFolder.resolve("no-library").toFile();
		noLibrary.mkdirs();
		Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + noLibrary, "-cp", System.getProperty("java.class.path"), LoadWithoutLibrary.class.getName())
				.redirectErrorStream(true).start();
		// Output is read fully before waiting, with stderr merged into it, so the child cannot
		// block on a full pipe and any stack trace shows in the assertion message.
		String output = new String(java.getInputStream().readAllBytes()).trim();
		// Exit status 0 means no other exception escaped the child's main; its output must end
		// with the native-library-not-loaded code.
		assertEquals(0, java.waitFor());
		assertTrue(output.endsWith(String.valueOf(SecurityErrorMessages.nativeLibraryNotLoaded().getCode())), output);
	}

	/** Opens the token connector in a JVM whose library path lacks the token library. */
	public static final class LoadWithoutLibrary {
		/**
		 * Prints loaded if the connector opens, or the return code of the CryptoVaultException; no
		 * other exception is caught, so any other failure ends the child with a non-zero status.
		 */
		public static void main(String[] args) {
			try {
				TokenCipherConnector.getInstance();
				System.out.print("loaded");
			} catch (CryptoVaultException e) {
				System.out.print(e.getReturnMessage().getCode());
			}
		}
	}
}

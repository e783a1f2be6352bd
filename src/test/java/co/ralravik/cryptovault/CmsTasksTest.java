/*
 * Tests CipherFactory's CMS and S/MIME tasks against messages built or checked directly with
 * Bouncy Castle. Most cases run in both JCE and non-JCE mode, using the DATA, in and settings
 * helpers from StreamTasksTest and key material from TestKeys. Signing, enveloped decryption,
 * S/MIME decryption with and without a temporary file, and signed-mail reading are covered.
 * Failures are checked by ReturnMessage code, not by text. The readSigned test relies on
 * /proc/self/fd to show that the temporary file was closed.
 */
package co.ralravik.cryptovault;

import static co.ralravik.cryptovault.StreamTasksTest.DATA;
import static co.ralravik.cryptovault.StreamTasksTest.in;
import static co.ralravik.cryptovault.StreamTasksTest.settings;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmsTasksTest {

	/**
	 * The test text decoded from DATA as UTF-8. The MIME cases put it into mail and compare the
	 * output with it.
	 */
	static final String TEXT = new String(DATA, StandardCharsets.UTF_8);

	static CipherFactory factory(boolean jce, String provider) {
		// Mode-specific settings from the shared helper. Only the provider name changes here: the
		// EC key-agreement case passes "BC", the others pass null.
		DefaultVaultSettings settings = settings(jce);
		settings.setJceProviderName(provider);
		return new CipherFactory(settings);
	}

	@Test
	void signsCmsWithRsaAndEcKeysInBothModes() throws Exception {
		for (String algorithm : new String[] { "RSA", "EC" }) {
			TestKeys signer = TestKeys.selfSigned(algorithm, "CN=Signer " + algorithm);
			for (boolean jce : new boolean[] { true, false }) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The record and key are taken in the form matching the mode, so each mode
				// receives its own object types.
				factory(jce, null).sign(in(DATA), out, signer.record(jce), signer.key(jce));

				// Parsing back as CMSSignedData proves the output is valid CMS. getSignedContent
				// returning DATA proves the content is encapsulated, not detached.
				CMSSignedData signed = new CMSSignedData(out.toByteArray());
				assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
				// Only the first signer is checked, since exactly one signer key was given.
				SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
				// The signer's certificate must be carried inside the message, found by the signer
				// id.
				X509CertificateHolder carried = (X509CertificateHolder) signed.getCertificates().getMatches(info.getSID()).iterator().next();
				assertArrayEquals(signer.certificate.getEncoded(), carried.getEncoded());
				// Verification uses Bouncy Castle's verifier with the signer's own certificate,
				// independently of the code under test.
				assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer.certificate)), algorithm + " jce=" + jce);
			}
		}
		TestKeys dsa = TestKeys.selfSigned("DSA", "CN=Signer DSA");
		CryptoVaultException e = assertThrows(CryptoVaultException.class,
				() -> factory(true, null).sign(in(DATA), new ByteArrayOutputStream(), dsa.record(true), dsa.key(true)));
		// the task reports the refusal wrapped as a general error
		assertEquals(ErrorMessages.unsupportedAlgorithm("DSA").getCode(), ((CryptoVaultException) e.getCause()).getReturnMessage().getCode());
	}

	@Test
	void decryptsEnvelopedDataForItsRecipient() throws Exception {
		TestKeys rsa = TestKeys.selfSigned("RSA", "CN=Recipient RSA");
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		// The message uses RSA key transport to a single recipient with AES-128-CBC content, built
		// outside the code under test.
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(rsa.certificate));
		byte[] message = generator.generate(new CMSProcessableByteArray(DATA),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
		for (boolean jce : new boolean[] { true, false }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The same encrypted message must decrypt in both modes with the matching record and
			// key.
			factory(jce, null).decrypt(in(message), out, rsa.record(jce), rsa.key(jce));
			assertArrayEquals(DATA, out.toByteArray(), "jce=" + jce);
		}

		TestKeys ec = TestKeys.selfSigned("EC", "CN=Recipient EC");
		TestKeys sender = TestKeys.selfSigned("EC", "CN=Sender EC");
		CMSEnvelopedDataGenerator ecGenerator = new CMSEnvelopedDataGenerator();
		// For EC, the content key is agreed by ECDH with a SHA-256 KDF from the sender's key pair
		// and wrapped with AES-128. Both generators use provider BC.
		ecGenerator.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF,
				sender.pair.getPrivate(), sender.pair.getPublic(), CMSAlgorithm.AES128_WRAP).addRecipient(ec.certificate).setProvider("BC"));
		byte[] ecMessage = ecGenerator.generate(new CMSProcessableByteArray(DATA),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()).getEncoded();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The EC case runs only in JCE mode, with the provider name set to BC.
		factory(true, "BC").decrypt(in(ecMessage), out, ec.record(true), ec.key(true));
		assertArrayEquals(DATA, out.toByteArray());

		TestKeys other = TestKeys.selfSigned("RSA", "CN=Someone else");
		CryptoVaultException e = assertThrows(CryptoVaultException.class,
				() -> factory(true, null).decrypt(in(message), new ByteArrayOutputStream(), other.record(true), other.key(true)));
		// Here the code is read from e directly, unlike the DSA case, which reads it from the
		// cause.
		assertEquals(SecurityErrorMessages.recipientNotFound().getCode(), e.getReturnMessage().getCode());
	}

	static byte[] bytes(MimeMessage message) throws Exception {
		// saveChanges updates the MIME headers, such as Content-Type, before the message is
		// serialised.
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}

	static MimeBodyPart textPart(String text) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		// setText makes a text/plain part.
		part.setText(text);
		return part;
	}

	@Test
	void decryptsSmimeInBothModesAndThroughATempFile(@TempDir Path temp) throws Exception {
		TestKeys rsa = TestKeys.selfSigned("RSA", "CN=Mail Recipient");
		SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(rsa.certificate));
		MimeBodyPart enveloped = generator.generate(textPart(TEXT), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build());
		MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties()));
		// The enveloped part's content and type become the body of a whole message, which is then
		// serialised to bytes.
		message.setContent(enveloped.getContent(), enveloped.getContentType());
		byte[] mail = bytes(message);

		for (boolean jce : new boolean[] { true, false }) {
			for (boolean tempFile : new boolean[] { false, true }) {
				DefaultVaultSettings settings = settings(jce);
				settings.setUseTempFile(tempFile);
				// The temporary folder is set only when temp files are on; otherwise it stays
				// null.
				settings.setTempDirectory(tempFile ? temp.toString() : null);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				new CipherFactory(settings).decryptSmime(in(mail), out, rsa.record(jce), rsa.key(jce));
				// The decrypted output is a MIME body part, so it is parsed again to compare its
				// text.
				MimeBodyPart decrypted = new MimeBodyPart(in(out.toByteArray()));
				assertEquals(TEXT, decrypted.getContent(), "jce=" + jce + " tempFile=" + tempFile);
			}
		}
		try (var files = Files.list(temp)) {
			// Run after all four combinations, so each temp-file run must delete its file.
			assertEquals(0, files.count(), "temporary files are removed");
		}
	}

	static byte[] signedMail(TestKeys... signers) throws Exception {
		SMIMESignedGenerator generator = new SMIMESignedGenerator();
		for (TestKeys signer : signers) {
			// The algorithm is fixed to SHA256withRSA, so every signer passed in must hold an RSA
			// key. One signer info is added per signer.
			generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", signer.pair.getPrivate(), signer.certificate));
		}
		// Produces a multipart/signed body holding the text part and one signature per signer.
		MimeMultipart signed = generator.generate(textPart(TEXT));
		MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties()));
		message.setContent(signed, signed.getContentType());
		return bytes(message);
	}

	/** How many of this process's open files lie in the folder. */
	static long openFiles(Path folder) throws Exception {
		// Each entry under /proc/self/fd is a link to what a descriptor has open. This works only
		// on a system that provides that folder, such as Linux.
		try (var descriptors = Files.list(Path.of("/proc/self/fd"))) {
			return descriptors.filter(fd -> {
				try {
					// Path.startsWith compares whole name elements, so only files inside the
					// folder count.
					return Files.readSymbolicLink(fd).startsWith(folder);
				} catch (Exception e) {
					// A descriptor closed after listing, or one that is not a file path such as a
					// socket, is not counted.
					return false;
				}
			}).count();
		}
	}

	@Test
	void readsSignedMimeAndChecksItsSignatures(@TempDir Path temp) throws Exception {
		TestKeys rsa = TestKeys.selfSigned("RSA", "CN=Mail Sender");
		byte[] mail = signedMail(rsa);

		for (boolean jce : new boolean[] { true, false }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			factory(jce, null).readSigned(in(mail), out, rsa.record(jce));
			// readSigned writes the signed text part's content, which must equal TEXT in both
			// modes.
			assertEquals(TEXT, out.toString(StandardCharsets.UTF_8), "jce=" + jce);
		}
		DefaultVaultSettings buffered = settings(true);
		buffered.setUseTempFile(true);
		buffered.setTempDirectory(temp.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CipherFactory(buffered).readSigned(in(mail), out, rsa.record(true));
		assertEquals(TEXT, out.toString(StandardCharsets.UTF_8));
		// Checks that no descriptor into the temp folder is still open after readSigned returns.
		assertEquals(0, openFiles(temp), "the temporary file is closed");

		// ISO-8859-1 maps each byte to one character and back, so only the replaced words change.
		// If TEXT lacks them, nothing changes and assertThrows fails.
		byte[] changed = new String(mail, StandardCharsets.ISO_8859_1).replace("quick brown fox", "quick brown cat")
				.getBytes(StandardCharsets.ISO_8859_1);
		// Bouncy Castle reports a changed content as a digest mismatch, which the task reports as a message error
		CryptoVaultException e = assertThrows(CryptoVaultException.class,
				() -> factory(true, null).readSigned(in(changed), new ByteArrayOutputStream(), rsa.record(true)));
		assertEquals(ErrorMessages.messageError().getCode(), e.getReturnMessage().getCode());
		// The stranger has the same subject name but a new key pair, so a match by name alone must
		// not pass verification.
		TestKeys stranger = TestKeys.selfSigned("RSA", "CN=Mail Sender");
		for (boolean jce : new boolean[] { true, false }) {
			e = assertThrows(CryptoVaultException.class,
					() -> factory(jce, null).readSigned(in(mail), new ByteArrayOutputStream(), stranger.record(jce)));
			assertEquals(ErrorMessages.signatureNotVerified().getCode(), e.getReturnMessage().getCode(), "jce=" + jce);
		}
		// every signer must verify, whichever of them the key record names
		byte[] twoSigners = signedMail(rsa, stranger);
		// Each signature verifies only against its own signer's certificate, so with two signers
		// one check fails whichever key is given.
		for (TestKeys key : new TestKeys[] { rsa, stranger }) {
			e = assertThrows(CryptoVaultException.class,
					() -> factory(true, null).readSigned(in(twoSigners), new ByteArrayOutputStream(), key.record(true)));
			assertEquals(ErrorMessages.signatureNotVerified().getCode(), e.getReturnMessage().getCode());
		}

		MimeMessage plain = new MimeMessage(Session.getDefaultInstance(new Properties()));
		// A plain text message is single-part, which readSigned rejects with code 325.
		plain.setText(TEXT);
		byte[] plainMail = bytes(plain);
		e = assertThrows(CryptoVaultException.class,
				() -> factory(true, null).readSigned(in(plainMail), new ByteArrayOutputStream(), rsa.record(true)));
		assertEquals(ErrorMessages.notMultipart().getCode(), e.getReturnMessage().getCode());
	}

	@Test
	void certificatesAnswerWhatTheTasksAsk() throws Exception {
		TestKeys rsa = TestKeys.selfSigned("RSA", "CN=Answer RSA");
		TestKeys ec = TestKeys.selfSigned("EC", "CN=Answer EC");
		for (boolean jce : new boolean[] { true, false }) {
			KeyRecord r = rsa.record(jce);
			KeyRecord e = ec.record(jce);
			// Both modes must agree: the RSA record reports locked and not valid, the EC record
			// the reverse.
			assertTrue(r.isLocked() && !r.isValid() && e.isValid() && !e.isLocked(), "jce=" + jce);
			assertEquals("RSA", r.getOwner());
			assertEquals("EC", e.getOwner());
			// The alias is expected with a lower-case attribute type and the value's case kept.
			assertEquals("cn=Answer RSA", r.getAlias());
		}
	}
}

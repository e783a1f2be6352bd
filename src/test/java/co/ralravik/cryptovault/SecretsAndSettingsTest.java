/*
 * Checks the secret-handling helpers and the settings object: key derivation and encryption, which
 * must give identical results with JCE switched on and off, digests and signer adapters, settings
 * defaults and copying, XML definition parsing, and the string validators. Failures are checked by
 * the numeric code inside the thrown CryptoVaultException, not by message text, through
 * assertFailsWith, which TokenTest also imports.
 */
package co.ralravik.cryptovault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CipherFactory;
import co.ralravik.cryptovault.crypto.api.DigestFactory;
import co.ralravik.cryptovault.crypto.api.KeyDerivation;
import co.ralravik.cryptovault.crypto.api.KeyMaterial;
import co.ralravik.cryptovault.crypto.api.SignerAdapter;
import co.ralravik.cryptovault.model.api.VaultCrypto;
import co.ralravik.cryptovault.util.Validator;
import co.ralravik.cryptovault.util.messages.CryptoMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SecretsAndSettingsTest {

	/**
	 * Fixed 16-byte ASCII values, so derivations and encryptions repeat exactly and results from
	 * the two modes can be compared byte for byte.
	 */
	static final byte[] SALT = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
	static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Runs the call, requires it to throw CryptoVaultException, and compares only the code of its
	 * return message, so the test passes whatever the message wording.
	 */
	static void assertFailsWith(int code, Executable call) {
		CryptoVaultException e = assertThrows(CryptoVaultException.class, call);
		assertEquals(code, e.getReturnMessage().getCode());
	}

	@Test
	void encryptsSecretsWithKeysAndPasswordsAcrossModes() throws Exception {
		// The same operations run with JCE on and off, and each result from one mode must be
		// matched or accepted by the other.
		DefaultVaultSettings jce = StreamTasksTest.settings(true);
		DefaultVaultSettings bc = StreamTasksTest.settings(false);
		char[] secret = "the installation secret".toCharArray();

		KeyMaterial jceKey = KeyDerivation.deriveKey(jce, "password".toCharArray(), SALT, 256);
		KeyMaterial bcKey = KeyDerivation.deriveKey(bc, "password".toCharArray(), SALT, 256);
		// The same password, salt and length must give the same key bytes in both modes, which is
		// what lets the later cross-mode decryptions work.
		assertArrayEquals(jceKey.getEncoded(), bcKey.getEncoded());

		// Encrypted in JCE mode and decrypted with JCE off; with the fixed IV the output is
		// deterministic, so encryptString of the same text must return the identical string.
		String encrypted = VaultCrypto.encrypt(jce, jceKey, IV, secret);
		assertArrayEquals(secret, VaultCrypto.decrypt(bc, bcKey, IV, encrypted));
		assertEquals(encrypted, VaultCrypto.encryptString(bc, bcKey, IV, new String(secret)));
		KeyMaterial wrongKey = KeyDerivation.deriveKey(jce, "wrong".toCharArray(), SALT, 256);
		// A key from a different password fails with the decryption-failed code, unlike the
		// password path below, which surfaces the cipher-failure code.
		assertFailsWith(SecurityErrorMessages.decryptionFailed().getCode(), () -> VaultCrypto.decrypt(jce, wrongKey, IV, encrypted));

		// Encrypts by password with JCE off and decrypts in JCE mode, using the same fixed salt.
		String byPassword = VaultCrypto.encryptWithPassword("password".toCharArray(), secret, SALT, bc);
		assertArrayEquals(secret, VaultCrypto.decryptWithPassword("password".toCharArray(), byPassword, SALT, jce));
		// the password path reports the cipher's own failure
		assertFailsWith(ErrorMessages.cipherFailure().getCode(),
				() -> VaultCrypto.decryptWithPassword("wrong".toCharArray(), byPassword, SALT, jce));

		// CBC encryption without an IV takes a random one, as JCE does
		byte[] plain = "the same text".getBytes();
		// Two encryptions of the same bytes with the same key must differ, which only holds if
		// each cipher picks its own IV.
		assertFalse(Arrays.equals(CipherFactory.createCipher(bc, "AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, bcKey).doFinal(plain),
				CipherFactory.createCipher(bc, "AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, bcKey).doFinal(plain)));

		// The byte-input derivation must agree across modes and yield a 32-byte key.
		KeyMaterial derived = VaultCrypto.deriveKey(jce, "installation".getBytes());
		assertArrayEquals(derived.getEncoded(), VaultCrypto.deriveKey(bc, "installation".getBytes()).getEncoded());
		assertEquals(32, derived.getEncoded().length);
	}

	@Test
	void digestsAndSigners() throws Exception {
		// Calling TestKeys first also runs its static initializer, which registers the Bouncy
		// Castle provider that the provider name BC below relies on.
		TestKeys rsa = TestKeys.selfSigned("RSA", "CN=Adapter");
		byte[] data = "digest me".getBytes(StandardCharsets.UTF_8);
		// SHA-1 and SHA-256 from the factory must match the JDK's MessageDigest in both modes.
		for (String name : new String[] { "SHA-1", "SHA-256" }) {
			byte[] expected = MessageDigest.getInstance(name).digest(data);
			assertArrayEquals(expected, DigestFactory.create(StreamTasksTest.settings(false), name).process(data));
			assertArrayEquals(expected, DigestFactory.create(StreamTasksTest.settings(true), name).process(data));
		}
		// SHA-384 is checked in JCE mode only; with JCE off it is rejected below with the
		// unsupported-algorithm code.
		assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(data), DigestFactory.create(StreamTasksTest.settings(true), "SHA-384").process(data));
		DefaultVaultSettings provider = StreamTasksTest.settings(true);
		// Naming a registered provider keeps the digest working, while an unregistered name fails
		// with the unknown-provider code.
		provider.setJceProviderName("BC");
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), DigestFactory.create(provider, "SHA-256").process(data));
		assertFailsWith(ErrorMessages.unsupportedAlgorithm("").getCode(), () -> DigestFactory.create(StreamTasksTest.settings(false), "SHA-384"));
		assertFailsWith(ErrorMessages.unsupportedAlgorithm("").getCode(), () -> DigestFactory.create(StreamTasksTest.settings(true), "NO-SUCH"));
		provider.setJceProviderName("NoSuchProvider");
		assertFailsWith(CryptoMessages.unknownProvider("").getCode(), () -> DigestFactory.create(provider, "SHA-256"));

		// Signs with a Bouncy Castle RSA-SHA256 signer wrapped in SignerAdapter, then verifies
		// with a second wrapped signer built on the public key; both keys are converted from their
		// encoded JCE forms.
		RSADigestSigner signing = new RSADigestSigner(new SHA256Digest());
		signing.init(true, PrivateKeyFactory.createKey(rsa.pair.getPrivate().getEncoded()));
		SignerAdapter signer = new SignerAdapter(signing);
		signer.update(data, 0, data.length);
		byte[] signature = signer.finish();
		RSADigestSigner verifying = new RSADigestSigner(new SHA256Digest());
		verifying.init(false, PublicKeyFactory.createKey(rsa.pair.getPublic().getEncoded()));
		SignerAdapter verifier = new SignerAdapter(verifying);
		verifier.update(data, 0, data.length);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void defaultSettings() throws Exception {
		DefaultVaultSettings settings = new DefaultVaultSettings();
		// A fresh settings object returns the platform line separator here, and the names LF, CR
		// and CRLF map to the matching control characters.
		assertEquals(System.lineSeparator(), settings.getHostName());
		assertFalse(settings.isSandboxed());
		// The mode string sandbox turns isSandboxed on and production turns it off again.
		settings.setMode("sandbox");
		assertTrue(settings.isSandboxed());
		settings.setMode("production");
		assertFalse(settings.isSandboxed());

		settings.setHostName("LF");
		assertEquals("\n", settings.getHostName());
		settings.setHostName("CR");
		assertEquals("\r", settings.getHostName());
		settings.setHostName("CRLF");
		assertEquals("\r\n", settings.getHostName());

		// Paths are stored by index; an index never set, such as 9, reads back as an empty string.
		settings.setPath(2, "keys");
		settings.setPath(4, "backup");
		assertEquals("keys", settings.getPath(2));
		assertEquals("backup", settings.getPath(4));
		assertEquals("", settings.getPath(9));

		settings.getPreferences().setLabel("original");
		// The clone must not share preferences or paths with the original: changing the copy's
		// label and path 2 leaves the original's values as they were.
		DefaultVaultSettings copy = settings.clone();
		copy.getPreferences().setLabel("copy");
		copy.setPath(2, "other");
		assertNotSame(settings.getPreferences(), copy.getPreferences());
		assertEquals("original", settings.getPreferences().getLabel());
		assertEquals("keys", settings.getPath(2));

		// Each secret setter receives the same marker text, so any of them appearing in toString
		// makes the assertion fail.
		settings.setPassword("hunter2");
		settings.setCustomKey(true, "hunter2");
		settings.setPrivateKey("hunter2");
		settings.setSalt("hunter2");
		assertFalse(settings.toString().contains("hunter2"), "secrets are not printed");
	}

	@Test
	void parsesDefinitionDocuments(@TempDir Path temp) throws Exception {
		Path secretFile = temp.resolve("secret.txt");
		Files.writeString(secretFile, "secret from disk");
		// The DOCTYPE declares an external entity pointing at the temporary file; the expected
		// content shows the reference is replaced by nothing, so the file's text does not reach
		// the definition.
		String document = "<?xml version=\"1.0\"?>\n<!DOCTYPE definition [<!ENTITY outside SYSTEM \"" + secretFile.toUri() + "\">]>\n"
				+ "<definition><header>h</header><name> Vault </name><value>42</value><key>k1</key><code>C-7</code>"
				+ "<body>the body</body><type>text</type><label>Label</label><content>before &outside; after</content></definition>";
		VaultDefinition definition = new XmlDocumentParser().parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
		// The name is expected without its surrounding spaces, so the parser trims it.
		assertEquals("Vault", definition.name);
		assertEquals("42", definition.value);
		assertEquals("k1", definition.key);
		assertEquals("C-7", definition.code);
		assertEquals("the body", definition.body);
		assertEquals("text", definition.type);
		assertEquals("Label", definition.label);
		assertEquals("before  after", definition.content);

		// A mismatched closing tag fails with the parse-error code.
		assertFailsWith(ErrorMessages.parseError().getCode(),
				() -> new XmlDocumentParser().parse(new ByteArrayInputStream("<definition><name>x</definition>".getBytes())));
	}

	@Test
	void validatesValues() throws Exception {
		// Two distinct codes: null or blank input gives the empty code, while text that is present
		// but badly shaped gives the invalid-format code.
		int empty = CryptoMessages.emptyValue().getCode();
		int invalid = CryptoMessages.invalidFormat().getCode();
		// These calls must return without throwing; validateTrimmed accepts null, unlike
		// validateNonNull.
		Validator.validateNonNull("value");
		Validator.validateTrimmed(null);
		Validator.validateNonNullAnyPattern("\" quoted \"");
		Validator.validateAnyPattern("plain words");
		Validator.validateRequired("any text");
		assertFailsWith(empty, () -> Validator.validateNonNull(null));
		assertFailsWith(empty, () -> Validator.validateTrimmed("   "));
		// Leading, trailing and embedded tab whitespace count as format errors, while all-space
		// input counts as empty.
		assertFailsWith(invalid, () -> Validator.validateTrimmed(" padded"));
		assertFailsWith(empty, () -> Validator.validateNonNullAnyPattern(null));
		assertFailsWith(invalid, () -> Validator.validateAnyPattern("padded "));
		assertFailsWith(empty, () -> Validator.validateRequired(null));
		assertFailsWith(empty, () -> Validator.validateRequired(" "));
		assertFailsWith(invalid, () -> Validator.validateRequired("tab\there"));
		assertNotEquals(empty, invalid);
	}
}

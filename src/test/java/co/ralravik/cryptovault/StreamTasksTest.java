/*
 * Tests the stream operations of CipherFactory, namely plain copy, zip compression and extraction,
 * ASCII armor, OpenPGP decompression and OpenPGP signing, by feeding the same sample bytes through
 * and checking the output with Bouncy Castle or java.util.zip readers. Its static helpers
 * settings, in and DATA are shared with the other test classes, which build their mode-specific
 * settings through settings(boolean).
 */
package co.ralravik.cryptovault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.junit.jupiter.api.Test;

class StreamTasksTest {

	/**
	 * Sample input, one text line repeated 200 times, reused as DATA by the other test classes.
	 */
	static final byte[] DATA = "CryptoVault streams: the quick brown fox jumps over the lazy dog. 0123456789\n"
			.repeat(200).getBytes(StandardCharsets.UTF_8);

	/**
	 * Fresh default settings with only the JCE switch changed; true and false select the two modes
	 * that every cross-mode test compares.
	 */
	static DefaultVaultSettings settings(boolean jce) {
		DefaultVaultSettings settings = new DefaultVaultSettings();
		settings.setJceEnabled(jce);
		return settings;
	}

	static CipherFactory factory(boolean jce) {
		return new CipherFactory(settings(jce));
	}

	static InputStream in(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	@Test
	void copyWritesTheInput() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		factory(true).copy(in(DATA), out);
		assertArrayEquals(DATA, out.toByteArray());
	}

	@Test
	void zipRoundTripAndEmptyArchive() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// compress writes one entry under the given name, and the archive is read back both with
		// ZipInputStream and with extract.
		factory(true).compress(in(DATA), zip, "data.txt");
		try (ZipInputStream reader = new ZipInputStream(in(zip.toByteArray()))) {
			assertEquals("data.txt", reader.getNextEntry().getName());
			assertArrayEquals(DATA, reader.readAllBytes());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		factory(true).extract(in(zip.toByteArray()), out);
		assertArrayEquals(DATA, out.toByteArray());

		ByteArrayOutputStream empty = new ByteArrayOutputStream();
		// Closing a ZipOutputStream before adding an entry yields an archive with no entries,
		// which extract must reject with the empty-archive code.
		new ZipOutputStream(empty).close();
		CryptoVaultException e = assertThrows(CryptoVaultException.class,
				() -> factory(true).extract(in(empty.toByteArray()), new ByteArrayOutputStream()));
		assertEquals(ErrorMessages.emptyArchive().getCode(), e.getReturnMessage().getCode());
	}

	@Test
	void armorRoundTripReadableByBouncyCastle() throws Exception {
		ByteArrayOutputStream armored = new ByteArrayOutputStream();
		// Armored in JCE mode and dearmored with JCE off, so the two modes must agree on the
		// format.
		factory(true).armor(in(DATA), armored);
		String text = armored.toString(StandardCharsets.US_ASCII);
		// The text must start with a PGP armor header line and carry a Comment header naming
		// CryptoVault; the whole output is passed as the failure message.
		assertTrue(text.startsWith("-----BEGIN PGP"), text);
		assertTrue(text.contains("Comment: CryptoVault"), text);
		try (ArmoredInputStream reader = new ArmoredInputStream(in(armored.toByteArray()))) {
			assertArrayEquals(DATA, reader.readAllBytes());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		factory(false).dearmor(in(armored.toByteArray()), out);
		assertArrayEquals(DATA, out.toByteArray());
	}

	@Test
	void compressedDataOfEveryAlgorithmIsWrittenOut() throws Exception {
		// Packets come from Bouncy Castle's own generator for three compression algorithms and the
		// uncompressed case, so decompress is tested against data it did not write.
		for (int algorithm : new int[] { CompressionAlgorithmTags.ZIP, CompressionAlgorithmTags.ZLIB,
				CompressionAlgorithmTags.BZIP2, CompressionAlgorithmTags.UNCOMPRESSED }) {
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			PGPCompressedDataGenerator generator = new PGPCompressedDataGenerator(algorithm);
			// Closing the generator stream finishes the compressed packet, so it must happen
			// before the bytes are read.
			try (OutputStream compressed = generator.open(packet)) {
				compressed.write(DATA);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			factory(true).decompress(in(packet.toByteArray()), out);
			assertArrayEquals(DATA, out.toByteArray(), "algorithm " + algorithm);
		}
	}

	@Test
	void openPgpSignatureVerifiesInBothModes() throws Exception {
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		// Builds a 2048-bit RSA PGP key with one user ID; the ring generator certifies that ID,
		// and the public key taken from the ring carries that certification.
		PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date());
		PGPKeyRingGenerator ring = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, "Alice <alice@example.org>",
				new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1), null, null,
				new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), null);
		PGPPublicKey publicKey = ring.generatePublicKeyRing().getPublicKey();

		for (boolean jce : new boolean[] { true, false }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream signature = new ByteArrayOutputStream();
			// signPgp must copy the input to out unchanged and write a signature list to the
			// second stream.
			factory(jce).signPgp(in(DATA), out, signature, pair.getPrivateKey(), publicKey);
			assertArrayEquals(DATA, out.toByteArray());

			// The first signature in the list must name the ring's user ID in its hashed
			// subpackets and verify over the copied bytes with the public key.
			PGPSignature sig = ((PGPSignatureList) new JcaPGPObjectFactory(signature.toByteArray()).nextObject()).get(0);
			assertEquals("Alice <alice@example.org>", sig.getHashedSubPackets().getSignerUserID());
			sig.init(new JcaPGPContentVerifierBuilderProvider(), publicKey);
			sig.update(out.toByteArray());
			assertTrue(sig.verify(), "mode jce=" + jce);
		}
	}
}

/*
 * Builds an initialised CipherEngine from a transformation string such as "AES/CBC/PKCS5Padding",
 * split at slashes into algorithm, mode and padding. With JCE enabled, the whole string goes to
 * Cipher.getInstance and the result is wrapped in CipherWrapper. Otherwise only AES in ECB or CBC
 * is accepted, and a Bouncy Castle buffered cipher is wrapped in the nested BcCipher. Either way
 * the cipher is initialised for the given mode before it is returned, so callers only feed it
 * data.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.CryptoMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Creates the symmetric ciphers of a configuration: a JCE {@link Cipher} (with the configured provider when there is
 * one), or, without JCE, the Bouncy Castle AES engine in the mode that the transformation names.
 */
public final class CipherFactory {

	private CipherFactory() {
	}

	public static CipherEngine createCipher(final CryptoConfig config, final String transformation, final int mode,
			final KeyMaterial key) throws CryptoVaultException {
		// No IV is passed; the five-argument form handles the rest.
		return createCipher(config, transformation, mode, key, null);
	}

	public static CipherEngine createCipher(final CryptoConfig config, final String transformation, final int mode,
			final KeyMaterial key, final byte[] iv) throws CryptoVaultException {
		final String[] parts = transformation.split("/");
		if (!config.isJceEnabled()) {
			return createBcCipher(parts, mode, key, iv);
		}
		try {
			final Cipher cipher = config.getJceProviderName() == null ? Cipher.getInstance(transformation)
					: Cipher.getInstance(transformation, config.getJceProviderName());
			// A key that holds a JCA key is used as it is; other material becomes a SecretKeySpec
			// of its encoded bytes, named after the algorithm part, such as "AES".
			final Key secret = key instanceof KeyHolder ? ((KeyHolder) key).getKey()
					: new SecretKeySpec(key.getEncoded(), parts[0]);
			if (iv == null) {
				cipher.init(mode, secret);
			} else {
				cipher.init(mode, secret, new IvParameterSpec(iv));
			}
			return new CipherWrapper(cipher);
		} catch (final NoSuchProviderException e) {
			throw new CryptoVaultException(e, CryptoMessages.unknownProvider(config.getJceProviderName()));
		} catch (final GeneralSecurityException e) {
			throw new CryptoVaultException(e, ErrorMessages.unsupportedAlgorithm(transformation));
		}
	}

	private static CipherEngine createBcCipher(final String[] parts, final int mode, final KeyMaterial key,
			final byte[] iv) throws CryptoVaultException {
		// Accepts "AES", "AES/ECB…" and "AES/CBC…" in any letter case, and a missing mode means
		// plain ECB. A transformation such as "AES/CTR/NoPadding" or "DES/CBC" is rejected.
		final boolean cbc = parts.length > 1 && "CBC".equalsIgnoreCase(parts[1]);
		if (!"AES".equalsIgnoreCase(parts[0]) || !cbc && parts.length > 1 && !"ECB".equalsIgnoreCase(parts[1])) {
			throw new CryptoVaultException(ErrorMessages.unsupportedAlgorithm(String.join("/", parts)));
		}
		final BlockCipher engine = cbc ? CBCBlockCipher.newInstance(AESEngine.newInstance()) : AESEngine.newInstance();
		// Only a third part of "NoPadding" turns padding off; any other or missing third part uses
		// PaddedBufferedBlockCipher, whose default padding is PKCS7.
		final BufferedBlockCipher cipher = parts.length > 2 && "NoPadding".equalsIgnoreCase(parts[2])
				? new DefaultBufferedBlockCipher(engine) : new PaddedBufferedBlockCipher(engine);
		CipherParameters parameters = new KeyParameter(key.getEncoded());
		if (iv != null) {
			parameters = new ParametersWithIV(parameters, iv);
		} else if (cbc && mode == Cipher.ENCRYPT_MODE) {
			// as with JCE, a CBC encryption without an IV takes a random one
			final byte[] randomIv = new byte[cipher.getBlockSize()];
			new SecureRandom().nextBytes(randomIv);
			parameters = new ParametersWithIV(parameters, randomIv);
		}
		// Any mode other than Cipher.ENCRYPT_MODE initialises the cipher for decryption.
		cipher.init(mode == Cipher.ENCRYPT_MODE, parameters);
		return new BcCipher(cipher);
	}

	/** A Bouncy Castle buffered block cipher as a {@link CipherEngine}. */
	private static final class BcCipher implements CipherEngine {

		private final BufferedBlockCipher cipher;

		BcCipher(final BufferedBlockCipher cipher) {
			this.cipher = cipher;
		}

		@Override
		public byte[] update(final byte[] input, final int inOff, final int inLen) {
			// getUpdateOutputSize gives an upper bound, and processBytes returns how much it
			// actually wrote. For example, 20 bytes into a fresh AES cipher write 16 and buffer 4,
			// so the array is trimmed to 16.
			final byte[] out = new byte[cipher.getUpdateOutputSize(inLen)];
			final int length = cipher.processBytes(input, inOff, inLen, out, 0);
			return Arrays.copyOf(out, length);
		}

		@Override
		public byte[] doFinal(final byte[] data) throws CryptoVaultException {
			// The buffer is sized for the bytes already buffered, the new data and the padding.
			// For example, 20 bytes through a fresh padded AES encryptor give 16 bytes from
			// processBytes and 16 from the final block, 32 in all.
			final byte[] out = new byte[cipher.getOutputSize(data.length)];
			final int length = cipher.processBytes(data, 0, data.length, out, 0);
			return Arrays.copyOf(out, length + finish(out, length));
		}

		@Override
		public byte[] doFinal() throws CryptoVaultException {
			final byte[] out = new byte[cipher.getOutputSize(0)];
			return Arrays.copyOf(out, finish(out, 0));
		}

		private int finish(final byte[] out, final int offset) throws CryptoVaultException {
			try {
				return cipher.doFinal(out, offset);
			} catch (final InvalidCipherTextException | IllegalStateException | DataLengthException e) {
				throw new CryptoVaultException(e, ErrorMessages.cipherFailure());
			}
		}

		@Override
		public int getBlockSize() {
			return cipher.getBlockSize();
		}
	}
}

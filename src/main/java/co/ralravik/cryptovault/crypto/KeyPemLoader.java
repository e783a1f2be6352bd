/*
 * Turns PEM text into the vault's key and certificate objects, choosing one of two parsing routes
 * by config.isJceEnabled(). The JCA route builds a PrivateKey through KeyFactory and an
 * X509Certificate through CertificateFactory. The other route keeps Bouncy Castle structures
 * (PrivateKeyInfo, X509CertificateHolder). readKeyAndCertificate expects the private key as the
 * first PEM block and the certificate as the second, while readPrivateKey reads a single key
 * block. Both public methods wrap checked parsing failures in CryptoVaultException, and the
 * algorithm names given to the two factories come from the strings array filled by the static
 * initializer.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.JcaPrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.KeyAndCertificate;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.util.io.pem.PemReader;

public class KeyPemLoader {
	/**
	 * Reads two consecutive PEM objects from input in a fixed order, key first and certificate
	 * second, so swapping them in the source makes the key parse fail. The stream is never closed
	 * here, so the caller keeps ownership of it. A stream holding fewer than two PEM objects makes
	 * readPemObject return null, and the following getContent call throws an uncaught
	 * NullPointerException.
	 */
	public static final KeyAndCertificate readKeyAndCertificate(CryptoConfig config, InputStream input)
	        throws CryptoVaultException {
		KeyAndCertificate pair = null;

		try {
			PemReader reader = new PemReader(new InputStreamReader(input));

			byte[] pemContent = reader.readPemObject().getContent();

			if (config.isJceEnabled()) {
				// The first block is treated as an unencrypted PKCS#8 structure for the algorithm
				// named by strings[0]. A key of any other algorithm fails with
				// InvalidKeySpecException.
				KeyFactory kf = KeyFactory.getInstance(strings[0]);

				PrivateKey pk = kf.generatePrivate(new PKCS8EncodedKeySpec(pemContent));

				CertificateFactory cf = CertificateFactory.getInstance(strings[1]);

				pemContent = reader.readPemObject().getContent();

				X509Certificate x509Certificate =
				        (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
				                pemContent));

				JcaPrivateKeyWrapper pkw = new JcaPrivateKeyWrapper(pk);

				pair = new KeyAndCertificate(new CertificateWrapper(x509Certificate), pkw);
			}
			else {
				// On this route the same first block is parsed directly as a PrivateKeyInfo, so no
				// algorithm name is needed.
				PrivateKeyInfo priKeyInfo = PrivateKeyInfo.getInstance(pemContent);

				PrivateKeyWrapper pkw = new PrivateKeyWrapper(priKeyInfo);

				pemContent = reader.readPemObject().getContent();

				// Parse the certificate
				X509CertificateHolder certHolder = new X509CertificateHolder(pemContent);

				// This route returns a CryptoCertificate while the JCA route returns a
				// CertificateWrapper, so the concrete certificate type callers receive depends on
				// the config.
				pair = new KeyAndCertificate(new CryptoCertificate(certHolder), pkw);
			}

		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoVaultException(e, ErrorMessages.noSuchAlgorithm());
		}
		catch (IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.pemReadFailed());
		}
		catch (InvalidKeySpecException e) {
			throw new CryptoVaultException(e, ErrorMessages.invalidKeySpec());
		}
		catch (CertificateException e) {
			// Certificate parsing errors are reported with the same PEM-read message as I/O
			// errors.
			throw new CryptoVaultException(e, ErrorMessages.pemReadFailed());
		}

		return pair;
	}

	/**
	 * Reads one private key. The JCA route takes the raw block bytes as PKCS#8. The other route
	 * lets PEMParser interpret the block, so it also accepts a key-pair block and keeps only the
	 * private part.
	 */
	public static final NamedKeyMaterial readPrivateKey(CryptoConfig config, InputStream input)
	        throws CryptoVaultException {
		NamedKeyMaterial pkw = null;

		try {
			PEMParser reader = new PEMParser(new InputStreamReader(input));

			if (config.isJceEnabled()) {
				byte[] pemContent = reader.readPemObject().getContent();

				KeyFactory kf = KeyFactory.getInstance(strings[0]);

				PrivateKey pk = kf.generatePrivate(new PKCS8EncodedKeySpec(pemContent));

				pkw = new JcaPrivateKeyWrapper(pk);
			}
			else {
				Object pemObject = reader.readObject();

				PrivateKeyInfo priKeyInfo = extractPrivateKeyInfo(pemObject);

				pkw = new PrivateKeyWrapper(priKeyInfo);
			}
		}
		catch (NoSuchAlgorithmException e) {
			throw new CryptoVaultException(e, ErrorMessages.noSuchAlgorithm());
		}
		catch (IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.pemReadFailed());
		}
		catch (InvalidKeySpecException e) {
			throw new CryptoVaultException(e, ErrorMessages.invalidKeySpec());
		}

		return pkw;
	}

	/**
	 * Accepts either a parsed key pair, keeping only its private part, or a bare PrivateKeyInfo.
	 * Any other object raises the key-store error, and so does null, which PEMParser yields when
	 * the stream held no PEM object.
	 */
	private static PrivateKeyInfo extractPrivateKeyInfo(Object pemObject) throws CryptoVaultException {
		PrivateKeyInfo priKeyInfo = null;

		if (pemObject instanceof PEMKeyPair) {
			PEMKeyPair kp = (PEMKeyPair) pemObject;

			priKeyInfo = kp.getPrivateKeyInfo();
		}
		else if (pemObject instanceof PrivateKeyInfo) {
			priKeyInfo = (PrivateKeyInfo) pemObject;
		}
		else
			throw new CryptoVaultException(ErrorMessages.keyStoreError());
		return priKeyInfo;
	}

	/**
	 * Holds the two algorithm names used by the JCA route: index 0 goes to KeyFactory and index 1
	 * goes to CertificateFactory.
	 */
	private static final String[] strings;
	static {
		// Decodes the obfuscated string constants
		String[] decodedStrings = new String[2];
		String[] encodedStrings = { "8#Y", "2^-#{" };
		for (int index = 0; index < encodedStrings.length; index++) {
			char[] chars = encodedStrings[index].toCharArray();
			int i = 0;
			while (i < chars.length) {
				int key;
				// Each character is XORed with one of five fixed keys chosen by its index modulo
				// 5. For example, index 7 gives 7 % 5 = 2 and uses 24, so characters 0 and 5 share
				// a key.
				switch (i % 5) {
					case 0:
						key = 106;
						break;
					case 1:
						key = 112;
						break;
					case 2:
						key = 24;
						break;
					case 3:
						key = 19;
						break;
					default:
						key = 66;
				}
				chars[i] = (char) (chars[i] ^ key);
				i++;
			}
			// intern() returns the pooled canonical instance for the resulting text.
			decodedStrings[index] = new String(chars).intern();
		}
		strings = decodedStrings;
	}
}

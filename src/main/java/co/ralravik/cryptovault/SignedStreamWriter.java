package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper2;
import co.ralravik.cryptovault.crypto.api.token.TokenKey;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.adb;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cf;
import org.bouncycastle.cn;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.fg;
import org.bouncycastle.gp;
import org.bouncycastle.nab;
import org.bouncycastle.pgb;
import org.bouncycastle.py;
import org.bouncycastle.qy;
import org.bouncycastle.sab;
import org.bouncycastle.t9;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.vt;
import org.bouncycastle.x1;
import org.bouncycastle.zs;

/**
 * {@link StreamTask} implementation that signs a stream of data and stores
 * the certificate of the supplied signing key in the CMS signed data
 *
 *
 *
 */
final class SignedStreamWriter extends StreamTask {
	private static final Logger log;

	private static final String[] strings;

	static {
		final String[] encoded = { "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
			strings[n] = decode(encoded[n]);
		log = LogManager.getLogger(decode(""));
	}

	/**
	 * Reverses the XOR masking of a string constant
	 */
	private static String decode(String text) {
		final char[] cs = text.toCharArray();
		int index = 0, length = cs.length;
		do {
			cs[index] ^= (index % 5 == 0 ? '\u0001' :
					index % 5 == 1 ? 'k' :
					index % 5 == 2 ? '~' :
					index % 5 == 3 ? 'd' :
					'E');
		} while (++index < length);
		return new String(cs).intern();
	}

	/**
	 * The crypto configuration
	 */
	private final CryptoConfig keySource;
	/**
	 * The signing key
	 */
	private final KeyRecord signingKey;
	/**
	 * The wrapper to access the signing key
	 */
	private final NamedKeyMaterial keyMaterial;

	SignedStreamWriter(CryptoConfig keySource, CipherFactory factory, InputStream in, OutputStream out, KeyRecord signingKey,
			NamedKeyMaterial keyMaterial) {
		super(factory, in, out);
		this.keySource = keySource;
		this.signingKey = signingKey;
		this.keyMaterial = keyMaterial;
		assert hasKeys() : new StringBuilder().append(strings[4]).append(keySource).append(strings[3]).append(signingKey).append(strings[5])
				.append(keyMaterial).toString();
	}

	/**
	 * Whether this instance has all required keys
	 *
	 * @return boolean
	 */
	private boolean hasKeys() {
		return keySource != null && signingKey != null && keyMaterial != null;
	}

	@Override
	public void run() {
		pgb gen = new pgb();

		try {
			hasKeys();
			log.debug(strings[1] + signingKey.getAlias());
			final String sigAlgo;
			if (this.signingKey.isLocked()){
				sigAlgo = strings[0];
			} else if (this.signingKey.isValid()){
				sigAlgo = strings[2];
			} else {
				throw new CryptoVaultException(ErrorMessages.c(signingKey.getOwner()));
			}

			if (keySource.usesJcaProvider()) {
				X509Certificate cert;
				adb contentSigner;
				zs signerInfoBuilder;
				final String providerName = this.keySource.getProviderName();

				if (providerName == null) {
					cert = ((CertificateWrapper) signingKey).getCertificate();

					// Use the key. Buffered content signer is used when key
					// resides in token
					if (keyMaterial instanceof TokenKey)
						contentSigner = new BufferedContentSigner(sigAlgo, (TokenKey) keyMaterial);
					else
						contentSigner = new cf(sigAlgo)
								.a((PrivateKey) ((PrivateKeyWrapper2) keyMaterial).getPrivateKey());
					signerInfoBuilder = new zs(new sab().a());
				} else {

					cert = ((CertificateWrapper) signingKey).getCertificate();

					// Use the key with the configured provider
					if (keyMaterial instanceof TokenKey)
						contentSigner = new BufferedContentSigner(sigAlgo, (TokenKey) keyMaterial);
					else
						contentSigner = new cf(sigAlgo)
								.a(providerName)
								.a((PrivateKey) ((PrivateKeyWrapper2) keyMaterial).getPrivateKey());
					signerInfoBuilder = new zs(new sab().a(providerName).a());
				}

				// Add signer info generator
				gen.a(signerInfoBuilder.a(contentSigner, cert));
				
				// Include the signer certificate in the list of cert holders.
				List<X509Certificate> certList = new ArrayList<>();
				certList.add(cert);
				gen.c(new vt(certList));
			} else {
				cn cert = ((CryptoCertificate) signingKey).getCertificateHolder();

				// Use the key. Buffered content signer is used when key resides
				// in token
				adb contentSigner;
				if (keyMaterial instanceof TokenKey)
					contentSigner = new BufferedContentSigner(sigAlgo, (TokenKey) keyMaterial);
				else {
					PrivateKeyWrapper pk = (PrivateKeyWrapper) keyMaterial;
					AlgorithmIdentifier algorithmId = new gp().a(cert.b());
					if (this.signingKey.isLocked())
						contentSigner = new qy(cert.b(), algorithmId)
								.a(PrivateKeyFactory.createKey(pk.getPrivateKeyInfo()));
					else
						contentSigner = new py(cert.b(), algorithmId)
								.a(PrivateKeyFactory.createKey(pk.getPrivateKeyInfo()));
				}

				gen.a(new nab(new fg())
						.a(contentSigner, cert));
				// Include the certificate in the list of cert holders.
				List<cn> certList = new ArrayList<>();
				certList.add(cert);
				gen.c(new CollectionStore(certList));

			}

			// A generator opens an output stream, to which we write the
			// contents of the message, then close it to finish the signing
			// process.
			OutputStream signingOut = gen.a(output, true);
			StreamUtils.copy(input, signingOut);
			signingOut.close();
		} catch (x1 exc) {
			owner.a(new CryptoVaultException(exc, ErrorMessages.n()));
		} catch (CertificateEncodingException exc) {
			owner.a(new CryptoVaultException(exc, ErrorMessages.q()));
		} catch (t9 exc) {
			owner.a(new CryptoVaultException(exc, ErrorMessages.n()));
		} catch (IOException exc) {
			owner.a(new CryptoVaultException(exc, ErrorMessages.w()));
		} catch (Exception exc) {
			owner.a(new CryptoVaultException(exc, MessageCatalog.a(exc.getMessage())));
		} finally {
			StreamUtils.closeQuietly((Closeable) input);
			StreamUtils.closeQuietly(output);
		}
	}

}

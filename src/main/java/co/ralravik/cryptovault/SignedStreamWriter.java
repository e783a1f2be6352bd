package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.JcaPrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.token.TokenKey;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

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
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.operator.bc.BcECContentSignerBuilder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;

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
		final String[] encoded = { "R#?Vp7\034\027\020-S8?", "", "R#?Vp7\034\027\020-D(:7\004", "", "", "" };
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
		for (; index < length; ++index) {
			cs[index] ^= (index % 5 == 0 ? '\u0001' :
					index % 5 == 1 ? 'k' :
					index % 5 == 2 ? '~' :
					index % 5 == 3 ? 'd' :
					'E');
		}
		return new String(cs).intern();
	}

	/**
	 * The crypto configuration
	 */
	private final CryptoConfig config;
	/**
	 * The signing key
	 */
	private final KeyRecord signingKey;
	/**
	 * The wrapper to access the signing key
	 */
	private final NamedKeyMaterial keyMaterial;

	SignedStreamWriter(CryptoConfig config, CipherFactory factory, InputStream in, OutputStream out, KeyRecord signingKey,
			NamedKeyMaterial keyMaterial) {
		super(factory, in, out);
		this.config = config;
		this.signingKey = signingKey;
		this.keyMaterial = keyMaterial;
		assert hasKeys() : new StringBuilder().append(strings[4]).append(config).append(strings[3]).append(signingKey).append(strings[5])
				.append(keyMaterial).toString();
	}

	/**
	 * Whether this instance has all required keys
	 *
	 * @return boolean
	 */
	private boolean hasKeys() {
		return config != null && signingKey != null && keyMaterial != null;
	}

	@Override
	public void run() {
		CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();

		try {
			hasKeys();
			log.debug(strings[1] + signingKey.getAlias());
			final String sigAlgo;
			if (this.signingKey.isLocked()){
				sigAlgo = strings[0];
			} else if (this.signingKey.isValid()){
				sigAlgo = strings[2];
			} else {
				throw new CryptoVaultException(ErrorMessages.unsupportedAlgorithm(signingKey.getOwner()));
			}

			if (config.isJceEnabled()) {
				X509Certificate cert;
				ContentSigner contentSigner;
				JcaSignerInfoGeneratorBuilder signerInfoBuilder;
				final String providerName = this.config.getJceProviderName();

				if (providerName == null) {
					cert = ((CertificateWrapper) signingKey).getCertificate();

					// Use the key. Buffered content signer is used when key
					// resides in token
					if (keyMaterial instanceof TokenKey)
						contentSigner = new BufferedContentSigner(sigAlgo, (TokenKey) keyMaterial);
					else
						contentSigner = new JcaContentSignerBuilder(sigAlgo)
								.build((PrivateKey) ((JcaPrivateKeyWrapper) keyMaterial).getKey());
					signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
				} else {

					cert = ((CertificateWrapper) signingKey).getCertificate();

					// Use the key with the configured provider
					if (keyMaterial instanceof TokenKey)
						contentSigner = new BufferedContentSigner(sigAlgo, (TokenKey) keyMaterial);
					else
						contentSigner = new JcaContentSignerBuilder(sigAlgo)
								.setProvider(providerName)
								.build((PrivateKey) ((JcaPrivateKeyWrapper) keyMaterial).getKey());
					signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(providerName).build());
				}

				// Add signer info generator
				gen.addSignerInfoGenerator(signerInfoBuilder.build(contentSigner, cert));
				
				// Include the signer certificate in the list of cert holders.
				List<X509Certificate> certList = new ArrayList<>();
				certList.add(cert);
				gen.addCertificates(new JcaCertStore(certList));
			} else {
				X509CertificateHolder cert = ((CryptoCertificate) signingKey).getCertificate();

				// Use the key. Buffered content signer is used when key resides
				// in token
				ContentSigner contentSigner;
				if (keyMaterial instanceof TokenKey)
					contentSigner = new BufferedContentSigner(sigAlgo, (TokenKey) keyMaterial);
				else {
					PrivateKeyWrapper pk = (PrivateKeyWrapper) keyMaterial;
					AlgorithmIdentifier algorithmId = new DefaultDigestAlgorithmIdentifierFinder().find(cert.getSignatureAlgorithm());
					if (this.signingKey.isLocked())
						contentSigner = new BcRSAContentSignerBuilder(cert.getSignatureAlgorithm(), algorithmId)
								.build(PrivateKeyFactory.createKey(pk.getKeyInfo()));
					else
						contentSigner = new BcECContentSignerBuilder(cert.getSignatureAlgorithm(), algorithmId)
								.build(PrivateKeyFactory.createKey(pk.getKeyInfo()));
				}

				gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
						.build(contentSigner, cert));
				// Include the certificate in the list of cert holders.
				List<X509CertificateHolder> certList = new ArrayList<>();
				certList.add(cert);
				gen.addCertificates(new CollectionStore(certList));

			}

			// A generator opens an output stream, to which we write the
			// contents of the message, then close it to finish the signing
			// process.
			OutputStream signingOut = gen.open(output, true);
			StreamUtils.copy(input, signingOut);
			signingOut.close();
		} catch (OperatorException exc) {
			owner.reportError(new CryptoVaultException(exc, ErrorMessages.cmsError()));
		} catch (CertificateEncodingException exc) {
			owner.reportError(new CryptoVaultException(exc, ErrorMessages.encodingError()));
		} catch (CMSException exc) {
			owner.reportError(new CryptoVaultException(exc, ErrorMessages.cmsError()));
		} catch (IOException exc) {
			owner.reportError(new CryptoVaultException(exc, ErrorMessages.ioError()));
		} catch (Exception exc) {
			owner.reportError(new CryptoVaultException(exc, MessageCatalog.generalError(exc.getMessage())));
		} finally {
			StreamUtils.closeQuietly(input);
			StreamUtils.closeQuietly(output);
		}
	}

}

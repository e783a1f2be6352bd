/*
 * Turns an encrypted CMS content key into a content decryptor. The token unwraps the key, then a
 * cipher from the Bouncy Castle JCE provider is set up for the content encryption algorithm and
 * handed out inside a RecipientOperator.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.token.TokenCipherAdapter;
import co.ralravik.cryptovault.crypto.api.token.TokenKey;
import co.ralravik.cryptovault.util.messages.ReturnMessage;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyTransRecipient;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Class for use in JCE CMS Enveloped Decryption, that uses the Token to decrypt the content key.
 */
class TokenKeyDecryptor implements KeyTransRecipient {

	/**
	 * One provider object, shared by all instances and passed directly to getInstance, so it need
	 * not be registered with Security.
	 */
	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	private final TokenKey tokenSource;

	TokenKeyDecryptor(final TokenKey privateKey) {
		this.tokenSource = privateKey;
	}

	@Override
	public RecipientOperator getRecipientOperator(final AlgorithmIdentifier keyEncryptionAlgorithm,
			final AlgorithmIdentifier contentEncryptionAlgorithm, final byte[] encryptedContentKey) throws CMSException {
		final byte[] contentKey;
		try {
			contentKey = new TokenCipherAdapter(this.tokenSource).doFinal(encryptedContentKey);
		} catch (final CryptoVaultException e) {
			// The KeyTransRecipient contract allows only CMSException, so the return message's
			// code and description are joined as "code-description" in its text.
			final ReturnMessage message = e.getReturnMessage();
			throw new CMSException(message.getCode() + "-" + message.getDescription());
		}
		try {
			// The algorithm's OID string names the cipher, its parameters and the key; the Bouncy
			// Castle provider looks algorithms up by OID.
			final String algorithm = contentEncryptionAlgorithm.getAlgorithm().getId();
			final Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
			final AlgorithmParameters parameters = AlgorithmParameters.getInstance(algorithm, PROVIDER);
			// Parameters such as an IV are loaded from the DER encoding of the identifier's
			// parameters.
			parameters.init(contentEncryptionAlgorithm.getParameters().toASN1Primitive().getEncoded());
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, algorithm), parameters);
			return new RecipientOperator(new CipherStreamSource(this, contentEncryptionAlgorithm, cipher));
		} catch (final GeneralSecurityException | IOException e) {
			throw new CMSException(e.getMessage(), e);
		}
	}
}

package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.token.TokenCipherAdapter;
import co.ralravik.cryptovault.crypto.api.token.TokenKey;
import co.ralravik.cryptovault.util.messages.ReturnMessage;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.bc.BcKeyTransRecipient;
import org.bouncycastle.cms.CMSException;

/**
 * Class for use in Bouncy Castle CMS Enveloped Decryption, that uses the Token to decrypt keys.
 *
 */
public class TokenKeyUnwrapper extends BcKeyTransRecipient {

    /**
     * Token key used for decryption.
     */
    private TokenKey tokenSource;

    /**
     * Constructor.
     *
     * @param privateKey
     *      Private key to use for decrypting.
     */
    public TokenKeyUnwrapper(final TokenKey privateKey) {
        super(null);
        this.tokenSource = privateKey;
    }

    /**
     * Generate the Key Wrapper.
     *
     * @param keyEncryptionAlgorithm
     *      Key Encryption Algorithm used for the key.
     * @param contentEncryptionAlgorithm
     *      Content Encryption Algorithm Identifier.
     * @param encryptedKey
     *      The key to be decrypted.
     * @return
     *      Wrapper object.
     * @throws CMSException
     *      Thrown upon decryption problems.
     */
    @Override
    public RecipientOperator getRecipientOperator(final AlgorithmIdentifier keyEncryptionAlgorithm,
                              final AlgorithmIdentifier contentEncryptionAlgorithm,
                              final byte[] encryptedKey)
            throws CMSException {

        KeyParameter unwrappedKey;

        try {
            // decrypt key
            final TokenCipherAdapter decryptor = new TokenCipherAdapter(this.tokenSource);

            unwrappedKey = new KeyParameter(decryptor.doFinal(encryptedKey));

        } catch (final CryptoVaultException e) {
            final ReturnMessage message = e.getReturnMessage();
            throw new CMSException(message.getCode()
                                                           + "-"
                                                           + message.getDescription());
        }

        // secondly create the wrapper class
        return new RecipientOperator(new WrappedOutputStream(this, contentEncryptionAlgorithm, org.bouncycastle.crypto.util.CipherFactory.createContentCipher(false,
                                                                                      unwrappedKey,
                                                                                      contentEncryptionAlgorithm)));
    }
}

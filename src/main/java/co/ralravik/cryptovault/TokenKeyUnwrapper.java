package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.token.TokenCipherAdapter;
import co.ralravik.cryptovault.crypto.api.token.TokenKey;
import co.ralravik.cryptovault.util.messages.ReturnMessage;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.dt;
import org.bouncycastle.gu;
import org.bouncycastle.t9;

/**
 * Class for use in Bouncy Castle CMS Enveloped Decryption, that uses the Token to decrypt keys.
 *
 */
public class TokenKeyUnwrapper extends gu {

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
     * @param id
     *      Key Encryption Algorithm used for the key.
     * @param key
     *      Content Encryption Algorithm Identifier.
     * @param encryptedKey
     *      The key to be decrypted.
     * @return
     *      Wrapper object.
     * @throws t9
     *      Thrown upon decryption problems.
     */
    @Override
    public dt a(final AlgorithmIdentifier id,
                              final AlgorithmIdentifier key,
                              final byte[] encryptedKey)
            throws t9 {

        KeyParameter unwrappedKey;

        try {
            // decrypt key
            final TokenCipherAdapter decryptor = new TokenCipherAdapter(this.tokenSource);

            unwrappedKey = new KeyParameter(decryptor.doFinal(encryptedKey));

        } catch (final CryptoVaultException e) {
            final ReturnMessage message = e.getReturnMessage();
            throw new t9(message.getCode()
                                                           + "-"
                                                           + message.getDescription());
        }

        // secondly create the wrapper class
        return new dt(new WrappedOutputStream(this, key, KeyFactory2.createCipher(false,
                                                                                      unwrappedKey,
                                                                                      key)));
    }
}

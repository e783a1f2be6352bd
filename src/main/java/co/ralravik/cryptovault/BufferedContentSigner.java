package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.token.TokenKey;
import co.ralravik.cryptovault.crypto.api.token.TokenSignatureAdapter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * This class buffers all data to be signed in memory and passes them to a <code>TokenSignatureAdapter</code> upon call
 * to <code>getSignature()</code>.
 *
 */
public class BufferedContentSigner implements ContentSigner {

    /**
     * Adapter object to update signature digest.
     */
    private TokenSignatureAdapter signatureAdapter = null;
    /**
     * Outputstream backed by a byte array memory buffer.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Algorithm identifier.
     */
    private AlgorithmIdentifier algorithm = null;

    /**
     * Constructor.
     * <p>
     * Creates a fully initialised object.
     *
     * @param algorithmIdentifier
     *      Algorithm identifier of this signer.
     * @param key
     *      Private token key to use within this signer, should match algorithm.
     * @throws CryptoVaultException
     *      Thrown upon problems encountered opening signature.
     */
    public BufferedContentSigner(final String algorithmIdentifier, final TokenKey key) throws CryptoVaultException {

        this.algorithm = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithmIdentifier);

        this.signatureAdapter = new TokenSignatureAdapter(key, false);
    }

    /**
     * Returns algorithm identifier.
     */
    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return this.algorithm;
    }

    /**
     * Returns outputstream to write data to be signed.
     */
    @Override
    public OutputStream getOutputStream() {
        return this.buffer;
    }

    /**
     * Returns signature over data.
     * <p>
     * Error condition is signalled by returning an empty array.
     */
    @Override
    public byte[] getSignature() {

        byte[] sig = new byte[0];

        try {
            // make the token calculate signature
            this.signatureAdapter.updateFromStream(this.buffer);
            sig = this.signatureAdapter.finish();

        } catch (final CryptoVaultException e) {
            // return empty signature
        }

        return sig;
    }

}

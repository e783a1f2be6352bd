/*
 * Wraps a PKCS#8 PrivateKeyInfo behind NamedKeyMaterial and exposes its DER encoding and its
 * algorithm name. The name comes from the key's algorithm OID through AlgorithmNames. clear drops
 * the wrapped reference. After clear, getEncoded, getAlgorithm and getKeyInfo no longer reach the
 * key, and the first two throw NullPointerException, so clear must come last.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class PrivateKeyWrapper
    implements NamedKeyMaterial
{

    /**
     * Unmasked once when the class loads and used only as the assertion message.
     */
    private static final String ASSERTION_MESSAGE = decode("");
	
    private PrivateKeyInfo keyInfo;

    public PrivateKeyWrapper( PrivateKeyInfo keyInfo )
    {
    	// This runs only when assertions are enabled; otherwise null is accepted and fails on
    	// first use.
    	assert keyInfo != null : ASSERTION_MESSAGE;
    	
        this.keyInfo = keyInfo;
    }

    // Embedded strings are XOR-masked with a five-value rolling key.
    private static String decode( String masked )
    {
        char[] chars = masked.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int key;

            // This key sequence differs from the one in CryptoCertificate, so masked strings
            // cannot be shared between the two classes.
            switch (i % 5)
            {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 60;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        // Interning lets equal unmasked constants share one instance.
        return new String(chars).intern();
    }

    public final PrivateKeyInfo getKeyInfo()
    {
        return keyInfo;
    }

    @Override
    public final byte[] getEncoded() throws CryptoVaultException
    {
        try 
        {
            // IOException is rewrapped as an encoding error in CryptoVaultException.
            return keyInfo.getEncoded();
        } 
        catch (IOException e) 
        {
            throw new CryptoVaultException(
            		e, ErrorMessages.encodingError()
        		);
        }
    }

    @Override
    public final String getAlgorithm()
    {
        AlgorithmIdentifier algTypeId =
            keyInfo.getPrivateKeyAlgorithm();
        ASN1ObjectIdentifier algOid =
            algTypeId.getAlgorithm();
        
        // Uses the same OID-to-name mapping as CryptoCertificate.getOwner, so a key and its
        // certificate resolve to matching names.
        return AlgorithmNames.nameForOid( algOid.getId() );
    }

    @Override
    public final void clear()
    {
        // Only this reference is dropped and the PrivateKeyInfo itself is not overwritten, so
        // anyone holding it from getKeyInfo still sees the key.
        keyInfo = null;
    }

    @Override
    public byte[] getRawKey()
    {
        return null;
    }

}

package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.IOException;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;

/**
 * This class converts key wrappers to bouncy castle parameters
 */
final class KeyConverter {
    /**
     * @param publicKeyInfo the CV keywrapper containing the public key
     * @return the public key as {@link AsymmetricKeyParameter}
     * @throws CryptoVaultException in case of a PKI error
     */
    static final AsymmetricKeyParameter publicKeyParameters(final SubjectKeyInfoWrapper publicKeyInfo) throws CryptoVaultException {
        try {
            final RSAPublicKey rsaKey = RSAPublicKey.getInstance(publicKeyInfo.getKeyInfo().parsePublicKey());
            return new RSAKeyParameters(false,
                                        rsaKey.getModulus(),
                                        rsaKey.getPublicExponent());
        } catch (final IOException e) {
            throw new CryptoVaultException(e, ErrorMessages.encodingError());
        }
    }

    /**
     * @param privateKeyInfo the CV keywrapper containing the private key
     * @return the private key as {@link AsymmetricKeyParameter}
     * @throws CryptoVaultException in case of a PKI error
     */
    static final AsymmetricKeyParameter privateKeyParameters(final PrivateKeyWrapper privateKeyInfo) throws CryptoVaultException {
        try {
            return PrivateKeyFactory.createKey(privateKeyInfo.getKeyInfo());
        } catch (final IOException e) {
            throw new CryptoVaultException(e, ErrorMessages.encodingError());
        }
    }
}

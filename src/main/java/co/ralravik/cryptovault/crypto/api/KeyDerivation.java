package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.CryptoMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Provides derivation functions
 */
public final class KeyDerivation {

    // string constants are stored encoded
    private static final String[] STRINGS = {
        decode(""), decode("N\b\000"), decode("_\017\030{\013=\032:K%G 2\\\036G\fb")
    };

    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Creates a key from the provided key as bytes<br>
     * 
     * @param config the config containing PKI libs using BC or JCE
     * @param key as key as byte array
     * @return the derived key as {@link KeyMaterial}
     */
    public static final KeyMaterial keyFromBytes(final CryptoConfig config, final byte[] key) {

        // check preconditions
        assert config != null : STRINGS[0];
        assert key != null : STRINGS[0];

        if (config.isJceEnabled()) {
            final SecretKeySpec newKey = new SecretKeySpec(key, STRINGS[1]);
            return new SecretKeyMaterial(newKey);
        } else {
            return new RawKeyMaterial(key.clone());
        }

    }

    /**
     * This method derives a encryption key from using the password based key
     * derivation function 2 (PBKDF2) with 1024 iterations. <br>
     * Calling this method without a provided secure password is insecure!
     * 
     * @param cryptoConfig the config containing PKI libs using BC or JCE
     * @param password as user password
     * @param salt as provided salt
     * @param keyLength as desired key length
     * @return the derived key as {@link KeyMaterial}
     * @throws CryptoVaultException in case of a error during key derivation
     */
    public static final KeyMaterial deriveKey(final CryptoConfig cryptoConfig, final char[] password, final byte[] salt, final int keyLength) throws CryptoVaultException {

        // check preconditions
        assert cryptoConfig != null : STRINGS[0];

        try {
            if (!cryptoConfig.isJceEnabled()) {
                final PBEParametersGenerator keyGenerator = new PKCS5S2ParametersGenerator();
                keyGenerator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password),
                                  salt,
                                  1024);

                final KeyParameter encParams = (KeyParameter) keyGenerator.generateDerivedParameters(keyLength);
                return new RawKeyMaterial(encParams.getKey());
            }
            SecretKeyFactory keyFactory;
            // use the configured security provider if there is one
            if (cryptoConfig.getJceProviderName() != null) {
                keyFactory = SecretKeyFactory.getInstance(STRINGS[2],
                                                          cryptoConfig
                                                              .getJceProviderName());
            } else {
                keyFactory = SecretKeyFactory.getInstance(STRINGS[2]);
            }

            // generate the key
            final SecretKey tmpKey = keyFactory.generateSecret(
                                                               new PBEKeySpec(
                                                                   password,
                                                                   salt,
                                                                   1024,
                                                                   keyLength));

            return new SecretKeyMaterial(new SecretKeySpec(tmpKey.getEncoded(), STRINGS[1]));

        } catch (final NoSuchAlgorithmException e) {
            throw new CryptoVaultException(e, ErrorMessages.algorithmNotAvailable(STRINGS[2]));
        } catch (final InvalidKeySpecException e) {
            throw new CryptoVaultException(e, ErrorMessages.invalidKeySpec());
        } catch (final NoSuchProviderException e) {
            throw new CryptoVaultException(e, CryptoMessages.providerNotAvailable(cryptoConfig.getJceProviderName()));
        }
    }
}

/*
 * Static helpers that encrypt char data to Base64 text and decrypt it back, either with a given
 * key and IV or with a key derived from a password and salt. Cipher and digest names, system
 * property keys, log prefixes and digest suffixes all come from a string table that the static
 * initializer fills before it sets the logger and the shared charset. deriveKey hashes two system
 * property values, or the caller's bytes when a property is absent, each followed by a fixed
 * suffix, and turns the digest into key material. Plaintext byte buffers are wiped after
 * conversion, and password-derived keys are cleared after use.
 */
package co.ralravik.cryptovault.model.api;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.crypto.api.CipherFactory;
import co.ralravik.cryptovault.crypto.api.KeyDerivation;
import co.ralravik.cryptovault.crypto.api.DigestFactory;
import co.ralravik.cryptovault.crypto.api.CipherEngine;
import co.ralravik.cryptovault.crypto.api.KeyMaterial;
import co.ralravik.cryptovault.crypto.api.Transform;
import co.ralravik.cryptovault.util.CodecUtils;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.nio.charset.Charset;
import java.util.Properties;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

public final class VaultCrypto {

    private static final Logger LOGGER;

    public static final Charset CHARSET;

    private static final String[] STRINGS;

    static {
        // Entries are read only by index: 0 and 1 are cipher names, 12 is the digest name, 3, 4
        // and 6 are property keys, 2, 5 and 7 are log prefixes, and 8 to 11 are digest suffixes.
        STRINGS = new String[] {
            decode("#*Wj\037!-+\025\021!<1\025;\006\013m+="), decode("#*Wj\031 ,+\025\021!<1\025;\006\013m+="), decode(""), decode("\027\034a7t\f\016i "), decode("\027\034a7t\n\000i "),
            decode(""), decode("\b\016r$t\024\nv63\r\001"), decode(""), decode("\001\035}5.\r\031e06\026Al*7\007"), decode("\001\035}5.\r\031e06\026Aj*w\n\000i "),
            decode("\001\035}5.\r\031e06\026Aj*w\027\034a7"), decode("\001\035}5.\r\031e06\026Aq6?\020"), decode("1'EhhWY")
        };
        LOGGER = LogManager.getLogger(decode(""));
        // Properties and suffixes become digest input through this charset, so changing it changes
        // every key deriveKey produces.
        CHARSET = Charset.forName(decode("7;Bhb"));
    }

    // string constants are stored XOR-masked and unmasked once at class load
    private static String decode(String masked) {
        // Each char is XORed with a key that repeats every five positions; for example, index 7
        // gives 7 % 5 = 2 and uses key 4. Because XOR is its own inverse, applying the function
        // twice returns the input.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private VaultCrypto() {
    }

    /**
     * Builds a cipher from STRINGS[1] with the caller's key and IV, encodes the chars as UTF-8,
     * and returns the ciphertext as Base64; decrypt reverses it only with the same config, key and
     * IV.
     */
    public static final String encrypt(CryptoConfig config, KeyMaterial key, byte[] iv, char[] data) throws CryptoVaultException {
        CipherEngine cipher = CipherFactory.createCipher(config, STRINGS[1], Cipher.ENCRYPT_MODE, key, iv);
        return Base64.toBase64String(cipher.doFinal(CodecUtils.toUtf8Bytes(data)));
    }

    public static final String encryptString(CryptoConfig config, KeyMaterial key, byte[] iv, String data) throws CryptoVaultException {
        return encrypt(config, key, iv, data.toCharArray());
    }

    /**
     * Decodes the Base64 text, deciphers it, copies the bytes into chars, and wipes the byte
     * buffer before returning.
     */
    public static final char[] decrypt(CryptoConfig config, KeyMaterial key, byte[] iv, String data) throws CryptoVaultException {
        CipherEngine cipher = CipherFactory.createCipher(config, STRINGS[1], Cipher.DECRYPT_MODE, key, iv);
        byte[] buffer;
        try {
            buffer = cipher.doFinal(Base64.decode(data));
        } catch (CryptoVaultException ex) {
            // On a cipher failure, three system property values are logged at debug level before
            // the error is reported.
            Properties properties = System.getProperties();
            String firstProperty = properties.getProperty(STRINGS[6]);
            String secondProperty = properties.getProperty(STRINGS[3]);
            String thirdProperty = properties.getProperty(STRINGS[4]);
            LOGGER.debug(STRINGS[2] + firstProperty);
            LOGGER.debug(STRINGS[5] + secondProperty);
            LOGGER.debug(STRINGS[7] + thirdProperty);
            // Outside debug mode, code 311 is rewrapped as a decryption-failed error; any other
            // code, and every code in debug mode, is rethrown unchanged.
            if (!ApiClient.debugMode) {
                if (ex.getReturnMessage().getCode() == 311) {
                    throw new CryptoVaultException(ex, SecurityErrorMessages.decryptionFailed());
                }
            }
            throw ex;
        } catch (Exception ex) {
            throw new CryptoVaultException(ex, SecurityErrorMessages.decryptionFailed());
        }
        char[] chars = CodecUtils.toChars(buffer);
        CodecUtils.wipe(buffer);
        return chars;
    }

    /**
     * Feeds two to four byte sequences to the digest named by STRINGS[12] and converts the result
     * to key material.
     */
    public static final KeyMaterial deriveKey(CryptoConfig config, byte[] data) throws CryptoVaultException {
        boolean debugMode = ApiClient.debugMode;
        Transform digest = DigestFactory.create(config, STRINGS[12]);
        Properties properties = System.getProperties();
        String firstProperty = properties.getProperty(STRINGS[3]);
        // outside debug mode a missing property is replaced by the given bytes
        if (!debugMode && firstProperty != null) {
            digest.initialize(firstProperty.getBytes(CHARSET));
            digest.initialize(STRINGS[11].getBytes(CHARSET));
        } else {
            // In debug mode neither the property nor data is hashed, only the suffixes, so the key
            // does not depend on the input.
            if (!debugMode) {
                digest.initialize(data);
            }
            digest.initialize(STRINGS[10].getBytes(CHARSET));
        }
        // The second property follows the same rule, with suffix 8 when it is present and suffix 9
        // otherwise.
        String secondProperty = properties.getProperty(STRINGS[4]);
        if (!debugMode && secondProperty != null) {
            digest.initialize(secondProperty.getBytes(CHARSET));
            digest.initialize(STRINGS[8].getBytes(CHARSET));
        } else {
            if (!debugMode) {
                digest.initialize(data);
            }
            digest.initialize(STRINGS[9].getBytes(CHARSET));
        }
        byte[] buffer = digest.finish();
        return KeyDerivation.keyFromBytes(config, buffer);
    }

    /**
     * Derives key material from the password, the salt and the value 256, then encrypts with
     * STRINGS[0] without an IV; decryption needs the same password, salt and config.
     */
    public static String encryptWithPassword(char[] password, char[] data, byte[] salt, CryptoConfig config) throws CryptoVaultException {
        KeyMaterial keyMaterial = KeyDerivation.deriveKey(config, password, salt, 256);
        CipherEngine cipher = CipherFactory.createCipher(config, STRINGS[0], Cipher.ENCRYPT_MODE, keyMaterial);
        byte[] bytes = CodecUtils.toUtf8Bytes(data);
        byte[] encrypted = cipher.doFinal(bytes);
        keyMaterial.clear();
        CodecUtils.wipe(bytes);
        return Base64.toBase64String(encrypted);
    }

    /**
     * Mirrors encryptWithPassword in decrypt mode; unlike decrypt, errors from Base64 decoding or
     * doFinal propagate without rewrapping.
     */
    public static char[] decryptWithPassword(char[] password, String data, byte[] salt, CryptoConfig config) throws CryptoVaultException {
        KeyMaterial keyMaterial = KeyDerivation.deriveKey(config, password, salt, 256);
        CipherEngine cipher = CipherFactory.createCipher(config, STRINGS[0], Cipher.DECRYPT_MODE, keyMaterial);
        byte[] encryptedBytes = Base64.decode(data);
        byte[] unencryptedBytes = cipher.doFinal(encryptedBytes);
        keyMaterial.clear();
        char[] chars = CodecUtils.toChars(unencryptedBytes);
        CodecUtils.wipe(unencryptedBytes);
        return chars;
    }
}

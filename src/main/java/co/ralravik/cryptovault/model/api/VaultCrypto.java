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

    private static final Logger L;

    public static final Charset CHARSET;

    private static final String[] z;

    static {
        z = new String[] {
            decode("#*Wj\037!-+\025\021!<1\025;\006\013m+="), decode("#*Wj\031 ,+\025\021!<1\025;\006\013m+="), decode(""), decode("\027\034a7t\f\016i "), decode("\027\034a7t\n\000i "),
            decode(""), decode("\b\016r$t\024\nv63\r\001"), decode(""), decode("\001\035}5.\r\031e06\026Al*7\007"), decode("\001\035}5.\r\031e06\026Aj*w\n\000i "),
            decode("\001\035}5.\r\031e06\026Aj*w\027\034a7"), decode("\001\035}5.\r\031e06\026Aq6?\020"), decode("1'EhhWY")
        };
        L = LogManager.getLogger(decode(""));
        CHARSET = Charset.forName(decode("7;Bhb"));
    }

    // string constants are stored XOR-masked and unmasked once at class load
    private static String decode(String s) {
        char[] chars = s.toCharArray();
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

    public static final String encrypt(CryptoConfig config, KeyMaterial key, byte[] iv, char[] data) throws CryptoVaultException {
        CipherEngine e = CipherFactory.createCipher(config, z[1], Cipher.ENCRYPT_MODE, key, iv);
        return Base64.toBase64String(e.doFinal(CodecUtils.toUtf8Bytes(data)));
    }

    public static final String encryptString(CryptoConfig config, KeyMaterial key, byte[] iv, String data) throws CryptoVaultException {
        return encrypt(config, key, iv, data.toCharArray());
    }

    public static final char[] decrypt(CryptoConfig config, KeyMaterial key, byte[] iv, String data) throws CryptoVaultException {
        CipherEngine e = CipherFactory.createCipher(config, z[1], Cipher.DECRYPT_MODE, key, iv);
        byte[] buffer;
        try {
            buffer = e.doFinal(Base64.decode(data));
        } catch (CryptoVaultException ex) {
            Properties p = System.getProperties();
            String firstProperty = p.getProperty(z[6]);
            String secondProperty = p.getProperty(z[3]);
            String thirdProperty = p.getProperty(z[4]);
            L.debug(z[2] + firstProperty);
            L.debug(z[5] + secondProperty);
            L.debug(z[7] + thirdProperty);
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

    public static final KeyMaterial deriveKey(CryptoConfig config, byte[] data) throws CryptoVaultException {
        boolean validate = ApiClient.debugMode;
        Transform d = DigestFactory.create(config, z[12]);
        Properties p = System.getProperties();
        String firstProperty = p.getProperty(z[3]);
        // outside debug mode a missing property is replaced by the given bytes
        if (!validate && firstProperty != null) {
            d.initialize(firstProperty.getBytes(CHARSET));
            d.initialize(z[11].getBytes(CHARSET));
        } else {
            if (!validate) {
                d.initialize(data);
            }
            d.initialize(z[10].getBytes(CHARSET));
        }
        String secondProperty = p.getProperty(z[4]);
        if (!validate && secondProperty != null) {
            d.initialize(secondProperty.getBytes(CHARSET));
            d.initialize(z[8].getBytes(CHARSET));
        } else {
            if (!validate) {
                d.initialize(data);
            }
            d.initialize(z[9].getBytes(CHARSET));
        }
        byte[] buffer = d.finish();
        return KeyDerivation.keyFromBytes(config, buffer);
    }

    public static String encryptWithPassword(char[] password, char[] data, byte[] salt, CryptoConfig config) throws CryptoVaultException {
        KeyMaterial keyMaterial = KeyDerivation.deriveKey(config, password, salt, 256);
        CipherEngine e = CipherFactory.createCipher(config, z[0], Cipher.ENCRYPT_MODE, keyMaterial);
        byte[] bytes = CodecUtils.toUtf8Bytes(data);
        byte[] c = e.doFinal(bytes);
        keyMaterial.clear();
        CodecUtils.wipe(bytes);
        return Base64.toBase64String(c);
    }

    public static char[] decryptWithPassword(char[] input, String input2, byte[] bytes, CryptoConfig config) throws CryptoVaultException {
        KeyMaterial keyMaterial = KeyDerivation.deriveKey(config, input, bytes, 256);
        CipherEngine e = CipherFactory.createCipher(config, z[0], Cipher.DECRYPT_MODE, keyMaterial);
        byte[] bytes2 = Base64.decode(input2);
        byte[] unencryptedBytes = e.doFinal(bytes2);
        keyMaterial.clear();
        char[] c = CodecUtils.toChars(unencryptedBytes);
        CodecUtils.wipe(unencryptedBytes);
        return c;
    }
}

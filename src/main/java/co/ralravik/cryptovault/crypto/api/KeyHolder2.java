package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.util.CodecUtils;

import org.bouncycastle.qeb;

/**
 * This class is a container for a key and its password
 */
public class KeyHolder2 {
    private qeb key;
    private char[] password;

    public KeyHolder2(qeb key, char[] password) {
        this.key = key;
        this.password = password;
    }

    public qeb getKey() {
        return key;
    }

    public void setKey(qeb key) {
        this.key = key;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public void clear() {
        this.key = null;
        CodecUtils.clear(password);
    }

}

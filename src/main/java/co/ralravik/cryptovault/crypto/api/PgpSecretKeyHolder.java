/*
 * Holds a PGP secret key together with the password that unlocks it until clear() drops both.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.util.CodecUtils;

import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * This class is a container for a key and its password
 */
public class PgpSecretKeyHolder {
    private PGPSecretKey key;
    private char[] password;

    public PgpSecretKeyHolder(PGPSecretKey key, char[] password) {
        this.key = key;
        this.password = password;
    }

    public PGPSecretKey getKey() {
        return key;
    }

    public void setKey(PGPSecretKey key) {
        this.key = key;
    }

    /**
     * Returns the stored array itself, so callers share it with this holder.
     */
    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    /**
     * The key reference is dropped, and the shared password array is passed to CodecUtils.clear
     * while this holder keeps its reference to it.
     */
    public void clear() {
        this.key = null;
        CodecUtils.clear(password);
    }

}

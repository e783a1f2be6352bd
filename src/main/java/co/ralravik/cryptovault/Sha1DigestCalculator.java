/*
 * Supplies a SHA-1 DigestCalculator for Bouncy Castle operators. Callers write bytes into the
 * stream returned by getOutputStream, which collects them in memory. getDigest then hashes
 * everything collected since the last call and empties the buffer. The algorithm identifier
 * reports the OIW SHA-1 OID. The digest algorithm name and an error log message come from a static
 * table that is filled when the class loads.
 */
package co.ralravik.cryptovault;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;

class Sha1DigestCalculator implements DigestCalculator {
    
    private static final String[] strings;
    
    /**
     * Collects every byte written through getOutputStream until getDigest reads it and resets it,
     * so each digest covers one batch of writes.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    
    static {
        String[] values = new String[2];
        values[0] = decode("");
        values[1] = decode("");
        strings = values;
    }
    
    // Reverses the XOR obfuscation of a string literal.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int pos = 0;
        // Each char is XORed with a mask chosen by its position modulo 5, so the five masks
        // repeat. For example, positions 0 and 5 both use 69.
        while (pos < chars.length) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 50;
                    break;
                case 2:
                    mask = 123;
                    break;
                case 3:
                    mask = 67;
                    break;
                default:
                    mask = 97;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        }
        // Interning means equal decoded texts share one String instance.
        return new String(chars).intern();
    }
    
    private Sha1DigestCalculator() {}
    
    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);
    }
    
    @Override
    public OutputStream getOutputStream() {
        return this.buffer;
    }
    
    @Override
    public byte[] getDigest() {
        byte[] bytes = this.buffer.toByteArray();
        // Resetting before hashing lets the next batch of writes start from an empty buffer even
        // if this digest fails.
        this.buffer.reset();
        try {
            MessageDigest sha1 = MessageDigest.getInstance(strings[1]);
            return sha1.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            VaultLog.getLogger().error(strings[0], e);
            return new byte[0];
        } 
    }
    
    /**
     * The owner argument is not stored, so construction is the same as with the private
     * constructor.
     */
    Sha1DigestCalculator(DigestCalculatorOwner owner) {
        this();
    }
}

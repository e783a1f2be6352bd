/*
 * Decodes Base64 text in chunks, so input split at any point still decodes correctly. Each
 * decodeRange call checks the new slice against a character pattern, joins it after up to three
 * characters carried in buffer from the previous call, decodes every complete four-character group
 * and carries the remainder forward in pending. decodeAll decodes the carried characters plus the
 * final input in one call. requireNoPending rejects a stream that ended mid-group, and
 * clearPending drops the carry. stripWhitespaceBytes prepares text by dropping spaces, tabs and
 * line breaks.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.util.UtilityException;

import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.Base64;

/** Incrementally decodes Base64 input, holding back trailing characters until a full 4-character group is available. */
public final class Base64StreamDecoder {
    /**
     * Holds the carried characters; three slots are enough because pending is always a remainder
     * of division by four.
     */
    private final byte[] buffer = new byte[3];
    /**
     * Count of valid bytes at the start of buffer, from 0 to 3, shared by every decode call on
     * this instance.
     */
    private int pending;
    private static final Pattern charsetPattern;
    /**
     * True when assertions are disabled for this class, which turns off every null and range check
     * guarded by it.
     */
    private static final boolean assertionsDisabled;
    private static final String[] strings;


    public Base64StreamDecoder() {
        this.pending = 0;
    }


    public final byte[] decode(byte[] incoming) throws UtilityException {
        if (!assertionsDisabled && incoming == null) {
            throw new AssertionError(strings[0]);
        }
        return decodeRange(incoming, 0, incoming.length);
    }


    public final byte[] decodeRange(byte[] incoming, int offset, int length) throws UtilityException {
        if (!assertionsDisabled && incoming == null) {
            throw new AssertionError(strings[0]);
        }
        if (!assertionsDisabled && offset + length > incoming.length) {
            throw new AssertionError(strings[3]);
        }
        // only rejected when both offset and length are negative
        if (!assertionsDisabled && offset < 0 && length < 0) {
            throw new AssertionError(strings[2]);
        }
        // Only the new slice is checked, and before any state changes, so a rejected slice leaves
        // the carry untouched.
        if (!matchesPattern(incoming, offset, length)) {
            throw new UtilityException(strings[4]);
        }
        // An empty slice returns null and keeps the existing carry.
        if (length == 0) {
            return null;
        }
        byte[] combined = new byte[length + pending];
        System.arraycopy(buffer, 0, combined, 0, pending);
        System.arraycopy(incoming, offset, combined, pending, length);
        // Example: 2 carried plus 7 new gives 9, so 8 characters are decoded into 6 bytes and 1 is
        // carried.
        int completeBytes = combined.length / 4 * 4;
        pending = combined.length % 4;
        if (pending > 0) {
            // The tail is saved before decoding so that it starts the input of the next call.
            System.arraycopy(combined, combined.length - pending, buffer, 0, pending);
        }
        // Fewer than four characters in total are all carried, and nothing is decoded yet.
        if (completeBytes == 0) {
            return null;
        }
        byte[] decodable = new byte[completeBytes];
        System.arraycopy(combined, 0, decodable, 0, completeBytes);
        return Base64.decode(decodable);
    }


    public final byte[] requireNoPending() throws UtilityException {
        if (pending != 0) {
            throw new UtilityException(strings[5]);
        }
        return null;
    }


    public final byte[] decodeAll(byte[] incoming) throws UtilityException {
        if (!assertionsDisabled && incoming == null) {
            throw new AssertionError(strings[0]);
        }
        if (!matchesPattern(incoming, 0, incoming.length)) {
            throw new UtilityException(strings[4]);
        }
        int total = incoming.length + pending;
        if (total == 0) {
            return null;
        }
        // With nothing carried, the input array is decoded directly instead of being copied.
        byte[] combined = (pending == 0) ? incoming : new byte[total];
        if (pending != 0) {
            System.arraycopy(buffer, 0, combined, 0, pending);
            System.arraycopy(incoming, 0, combined, pending, incoming.length);
        }
        return Base64.decode(combined);
    }


    public final void clearPending() {
        pending = 0;
    }


    private boolean matchesPattern(byte[] incoming, int offset, int length) {
        if (!assertionsDisabled && incoming == null) {
            throw new AssertionError(strings[0]);
        }
        if (!assertionsDisabled && offset + length > incoming.length) {
            throw new AssertionError(strings[3]);
        }
        // only rejected when both offset and length are negative
        if (!assertionsDisabled && offset < 0 && length < 0) {
            throw new AssertionError(strings[2]);
        }
        // The String is built with the platform default charset, and matches() requires the
        // pattern to cover the whole slice.
        return charsetPattern.matcher(new String(incoming, offset, length)).matches();
    }


    public static final byte[] stripWhitespaceBytes(String base64Text) {
        if (!assertionsDisabled && base64Text == null) {
            throw new AssertionError(strings[1]);
        }
        // getBytes uses the platform default charset.
        byte[] src = base64Text.getBytes();
        byte[] filtered = new byte[base64Text.length()];
        int j = 0;
        for (int i = 0; i < src.length; i++) {
            // Drops space (32), tab (9), line feed (10) and carriage return (13).
            if (src[i] != 32 && src[i] != 9 && src[i] != 10 && src[i] != 13) {
                filtered[j++] = src[i];
            }
        }
        // When nothing was removed, filtered already holds the whole result; for "QU Jj", j is 4
        // of 5, so a 4-byte copy is made instead.
        if (j == src.length) {
            return filtered;
        }
        byte[] out = new byte[j];
        System.arraycopy(filtered, 0, out, 0, j);
        // The scratch array is zeroed once its contents have been copied out.
        for (int i2 = 0; i2 < filtered.length; i2++) {
            filtered[i2] = 0;
        }
        return out;
    }

    static {
        String[] stringArray = new String[6];
        String[] masked = { "", "", "", "", "", "" };
        for (int n = 0; n < masked.length; n++) {
            stringArray[n] = unmask(masked[n]);
        }
        strings = stringArray;
        // desiredAssertionStatus reports whether assertions are enabled for this class when it is
        // initialized.
        assertionsDisabled = !Base64StreamDecoder.class.desiredAssertionStatus();
        charsetPattern = Pattern.compile(unmask("2oj\021\013DTwfSB\001z\026@"));
    }

    /** Reverses the XOR masking applied to the string constants. */
    private static String unmask(String masked) {
        char[] charArray = masked.toCharArray();
        int index = 0;
        while (index < charArray.length) {
            int key;
            // Keys cycle through five values by position, so index 7 uses the index-2 key;
            // applying the same XOR twice restores the input.
            switch (index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 106;
                    break;
            }
            charArray[index] = (char) (charArray[index] ^ key);
            index++;
        }
        // intern returns the canonical shared instance of the result.
        return new String(charArray).intern();
    }
}

package co.ralravik.cryptovault;

import org.bouncycastle.util.encoders.Base64;

/**
 Class to help base 64 encode a stream of bytes where we want to encode more than just a single array
 of bytes contiguously.  Bytes that do not fill a whole three-byte group are held back until the next
 call; only flush() or finish() encode them with padding, so one of these should be called once all
 content has been processed - all in chunks if necessary.
 */
public final class Base64StreamEncoder {
    private final byte[] buffer = new byte[2];
    private int pendingCount = 0;

    private static final boolean assertionsDisabled;

    private static final String[] errorMessages;

    static {
        // Messages are stored XOR-scrambled and unscrambled once at class load.
        errorMessages = new String[3];
        errorMessages[0] = decode("");
        errorMessages[1] = decode("");
        errorMessages[2] = decode("");
        assertionsDisabled = !Base64StreamEncoder.class.desiredAssertionStatus();
    }

    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public final byte[] update(byte[] input)
    {
        if (assertionsDisabled || input != null)
        {
            return updateRange(input, 0, input.length);
        } else
        {
            throw new AssertionError(errorMessages[0]);
        }
    }

    public final byte[] updateRange(byte[] input, int offset, int length)
    {
        if (!assertionsDisabled && input == null)
            throw new AssertionError(errorMessages[0]);
        if (!assertionsDisabled && offset + length > input.length)
            throw new AssertionError(errorMessages[2]);
        if (!assertionsDisabled && offset < 0 && length < 0)
            throw new AssertionError(errorMessages[1]);
        if (length == 0)
            return null;
        byte[] realInput = new byte[length + pendingCount];
        System.arraycopy(buffer, 0, realInput, 0, pendingCount);
        System.arraycopy(input, offset, realInput, pendingCount, length);
        pendingCount = realInput.length % 3;
        int flushLength = realInput.length - pendingCount;
        if (pendingCount > 0)
            System.arraycopy(realInput, flushLength, buffer, 0, pendingCount);
        if (flushLength == 0)
            return null;
        byte[] flushInput = new byte[flushLength];
        System.arraycopy(realInput, 0, flushInput, 0, flushLength);
        return Base64.encode(flushInput);
    }

    public final byte[] flush()
    {
        if (pendingCount == 0)
            return null;
        if (pendingCount == 2)
            return Base64.encode(buffer);
        byte realInput1[] = new byte[pendingCount];
        System.arraycopy(buffer, 0, realInput1, 0, pendingCount);
        return Base64.encode(realInput1);
    }

    public final byte[] finish(byte input[])
    {
        if (!assertionsDisabled && input == null)
            throw new AssertionError(errorMessages[0]);
        int sizeToEncode = input.length + pendingCount;
        if (sizeToEncode == 0)
            return null;
        byte realInput[] = input;
        if (pendingCount != 0)
        {
            realInput = new byte[sizeToEncode];
            System.arraycopy(buffer, 0, realInput, 0, pendingCount);
            System.arraycopy(input, 0, realInput, pendingCount, input.length);
        }
        return Base64.encode(realInput);
    }

    public final void reset()
    {
        pendingCount = 0;
    }
}

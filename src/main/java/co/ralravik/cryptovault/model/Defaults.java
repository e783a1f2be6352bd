/*
 * Provides one shared string constant, set once when the class loads by unmasking an embedded
 * literal with a private XOR routine.
 */
package co.ralravik.cryptovault.model;

/**
 * Holds a shared string constant.
 */
public class Defaults {

    public static final String defaultValue;

    static {
        defaultValue = decode("");
    }

    /**
     * Reverses the XOR masking of an embedded string.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every five characters, so index 7 gives 7 % 5 = 2 and uses 73.
            switch (index % 5) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 61;
                    break;
                default:
                    mask = 21;
                    break;
            }
            // XOR undoes itself, so masking the output again with the same cycle returns the
            // input.
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}

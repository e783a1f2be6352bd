/*
 * Sets thirteen final string constants once, in the static initializer, by passing each stored
 * literal through decode, so their values are fixed after class load.
 */
package co.ralravik.cryptovault;

public final class ConfigStrings {
	public final static String stringE;
	public final static String stringA;
	public final static String stringB;
	public final static String stringC;
	public final static String stringD;
	public final static String stringF;
	public final static String stringG;
	public final static String stringH;
	public final static String stringI;
	public final static String stringJ;
	public final static String stringK;
	public final static String stringL;
	public final static String stringM;

	static {
		// Values are stored XOR-scrambled and unscrambled once at class load.
		stringF = decode("");
		stringA = decode("");
		stringI = decode("");
		stringM = decode("");
		stringG = decode("");
		stringD = decode("");
		stringB = decode("");
		stringK = decode("");
		stringC = decode("");
		stringE = decode("");
		stringL = decode("");
		stringH = decode("");
		stringJ = decode("");
	}

	/**
	 * Transforms every char by XOR with a key picked from a five-key cycle by its index, then
	 * interns the result so equal values share one instance.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// For example, index 7 gives 7 % 5 = 2, selecting the third key; the pattern repeats
			// every five chars.
			switch (i % 5) {
				case 0:
					key = 93;
					break;
				case 1:
					key = 98;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 2;
					break;
			}
			// XOR with the same key twice restores the char, so this routine both scrambles and
			// unscrambles.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

/*
 * Describes a key held by the native token as an id and a value string, and exposes it through
 * both NamedKeyMaterial and java.security.Key. The value string is what the token adapters pass to
 * the native init calls. The algorithm and format report the same fixed name. No raw key bytes are
 * kept in Java: getRawKey returns null and getEncoded returns a one-byte array.
 */
package co.ralravik.cryptovault.crypto.api.token;

import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;

import java.security.Key;

/**
 * Reference to a key held by the native token, given by an id and a value.
 * 
 */
public class TokenKey implements NamedKeyMaterial, Key {

	/**
	 * This copies algorithmName, which is declared further down. That works because static fields
	 * are set when the class loads, before any instance initializer runs.
	 */
	private final String algorithm = algorithmName;
	private final String keyId;
	private final String keyValue;
	/**
	 * A public static flag, so all TokenKey instances share one value.
	 */
	public static boolean updating = false;
	
	private static final String algorithmName = decode("\035\r\030");

	public TokenKey(final String keyId, final String keyValue) {
		super();
		this.keyId = keyId;
		this.keyValue = keyValue;
	}

	// Reverses the XOR masking of the string constants.
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			final int mask;
			switch (index % 5) {
				case 0:
					mask = 79;
					break;
				case 1:
					mask = 94;
					break;
				case 2:
					mask = 89;
					break;
				case 3:
					mask = 20;
					break;
				default:
					mask = 62;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	public String getKeyId() {
		return keyId;
	}

	public String getKeyValue() {
		return keyValue;
	}

	@Override
	public void clear() {
	}

	@Override
	public String getFormat() {
		return algorithm;
	}

	@Override
	public byte[] getRawKey() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return new byte[] {1};
	}
}

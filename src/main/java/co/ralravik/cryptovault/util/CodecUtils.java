package co.ralravik.cryptovault.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * Encoding helpers, and the wiping of secrets.
 */
public final class CodecUtils {

	private CodecUtils() {
	}

	public static String toHex(final byte[] data) {
		return Hex.toHexString(data);
	}

	/** Overwrites the bytes with zeros. */
	public static void wipe(final byte[] data) {
		// Null is accepted, so a finally block can wipe a value that was never assigned.
		if (data != null) {
			Arrays.fill(data, (byte) 0);
		}
	}

	/** Overwrites the characters with zeros. */
	public static void clear(final char[] data) {
		if (data != null) {
			Arrays.fill(data, '\0');
		}
	}

	/** Decodes UTF-8 bytes to characters. */
	public static char[] toChars(final byte[] data) {
		final CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(data));
		// The decoder's buffer can be longer than its content; limit marks the end, and only that
		// many characters are copied.
		final char[] result = Arrays.copyOf(chars.array(), chars.limit());
		// The decode buffer is zeroed, leaving the returned array as the only copy of the
		// characters made here.
		Arrays.fill(chars.array(), '\0');
		return result;
	}

	/** Encodes characters as UTF-8 bytes. */
	public static byte[] toUtf8Bytes(final char[] data) {
		final ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(data));
		// As in toChars: only limit bytes are copied, and the encode buffer is zeroed afterwards.
		final byte[] result = Arrays.copyOf(bytes.array(), bytes.limit());
		Arrays.fill(bytes.array(), (byte) 0);
		return result;
	}
}

/*
 * Tests that the streaming Base64 encoder and decoder give the same result whatever way the input
 * is split into chunks. They also test that bad characters and incomplete trailing groups are
 * reported as UtilityException.
 */
package co.ralravik.cryptovault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.ralravik.cryptovault.util.UtilityException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Base64StreamTest {

	/**
	 * A null part means that chunk produced no output yet, so it is skipped.
	 */
	private static void append(ByteArrayOutputStream out, byte[] part) {
		if (part != null) {
			out.write(part, 0, part.length);
		}
	}

	@Test
	void dataCutAtUnevenPointsRoundTrips() throws Exception {
		byte[] data = new byte[1001];
		// A fixed seed keeps the data the same on every run.
		new Random(7).nextBytes(data);
		// The cuts sum to 1001, the full length. Odd sizes such as 1 and 5 leave partial
		// three-byte groups that the encoder must carry into the next call.
		int[] cuts = { 1, 5, 2, 7, 100, 3, 883 };

		Base64StreamEncoder encoder = new Base64StreamEncoder();
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		int offset = 0;
		for (int cut : cuts) {
			append(encoded, encoder.updateRange(data, offset, cut));
			offset += cut;
		}
		append(encoded, encoder.flush());
		byte[] text = encoded.toByteArray();
		// The chunked output must equal Bouncy Castle's one-shot encoding: 1001 bytes give 334
		// groups, or 1336 characters.
		assertArrayEquals(org.bouncycastle.util.encoders.Base64.encode(data), text);

		Base64StreamDecoder decoder = new Base64StreamDecoder();
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		offset = 0;
		// These cuts cover 515 characters and split four-character groups, for example after 3.
		// The call after the loop decodes the remaining 821.
		for (int cut : new int[] { 3, 1, 9, 2, 500 }) {
			append(decoded, decoder.decodeRange(text, offset, cut));
			offset += cut;
		}
		append(decoded, decoder.decodeRange(text, offset, text.length - offset));
		// Throws if characters of an incomplete group remain; here none should.
		decoder.requireNoPending();
		assertArrayEquals(data, decoded.toByteArray());
	}

	@Test
	void decoderRejectsForeignCharactersAndIncompleteGroups() throws Exception {
		Base64StreamDecoder decoder = new Base64StreamDecoder();
		byte[] foreign = "QU*J".getBytes(StandardCharsets.US_ASCII);
		// The asterisk is outside the Base64 alphabet.
		assertThrows(UtilityException.class, () -> decoder.decodeRange(foreign, 0, foreign.length));

		byte[] partial = "QUJDRA".getBytes(StandardCharsets.US_ASCII);
		// The same decoder is reused after the rejection, so the failed call must leave nothing
		// behind. "QUJD" yields three bytes and "RA" stays pending.
		assertArrayEquals("ABC".getBytes(StandardCharsets.US_ASCII), decoder.decodeRange(partial, 0, partial.length));
		assertThrows(UtilityException.class, decoder::requireNoPending);
	}
}

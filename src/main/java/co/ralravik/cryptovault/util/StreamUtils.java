package co.ralravik.cryptovault.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers of the tasks.
 */
public final class StreamUtils {

	/** Run state read by ZipCompressTask; zero by default, the ordinary path. */
	public static int state = 0;

	/**
	 * The buffer used by copy and copyNoFlush.
	 */
	private static final int BUFFER_SIZE = 8192;

	private StreamUtils() {
	}

	/** Copies the input to the output and flushes the output. */
	public static void copy(final InputStream in, final OutputStream out) throws IOException {
		copyNoFlush(in, out);
		// Flushed once, after all input is copied.
		out.flush();
	}

	/** Copies the input to the output. */
	public static void copyNoFlush(final InputStream in, final OutputStream out) throws IOException {
		// The output is not flushed; the caller flushes or closes it.
		copyBuffered(in, out, BUFFER_SIZE);
	}

	/** Copies the input to the output through a buffer of the given size. */
	public static void copyBuffered(final InputStream in, final OutputStream out, final int size) throws IOException {
		final byte[] buffer = new byte[size];
		int read;
		// read returns -1 only at end of stream. The size must be above zero: a zero-length buffer
		// reads 0 bytes on every pass and the loop never ends.
		while ((read = in.read(buffer)) >= 0) {
			out.write(buffer, 0, read);
		}
	}

	/** Closes the stream, if there is one, and ignores a failure. */
	public static void closeQuietly(final Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			// A failure to close is dropped, so this can run in a finally block without hiding an
			// earlier exception.
			closeable.close();
		} catch (final IOException e) {
			// nothing left to do with a stream that does not close
		}
	}
}

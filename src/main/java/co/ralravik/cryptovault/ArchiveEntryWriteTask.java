package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.bcpg.ArmoredOutputStream;

/**
 * A task that copies data from the input to the specified output, writing it through an <code>ArmoredOutputStream</code> archive
 * stream.
 *
 */
final class ArchiveEntryWriteTask extends StreamTask {

    /**
     * Masked name and value of the armor header.
     */
    private static final String[] HEADER = {decode("|wwocQl"), decode("|jcrrPN{wjK")};

    /**
     * Constructor.
     *
     * @param owner Cipher factory.
     * @param inputStream Input stream to wrap.
     * @param outputStream Output stream to write data to.
     */
    ArchiveEntryWriteTask(final CipherFactory owner, final InputStream inputStream, final OutputStream outputStream) {
        super(owner, inputStream, outputStream);
    }

    /**
     * Removes the XOR mask from a stored string.
     */
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 26;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * The task copies the input to the output through the archive stream.
     */
    @Override
    public final void run() {

        try {

            final BufferedOutputStream out = new BufferedOutputStream(this.output, 65536);
            final ArmoredOutputStream armored = new ArmoredOutputStream(out);

            armored.setHeader(HEADER[0], HEADER[1]);

            // now copy the data without flushing the stream
            StreamUtils.copyNoFlush(this.input, armored);

            // close the archive stream
            armored.close();

            // close the file stream explicitly
            out.close();

        } catch (final IOException e) {
            this.owner.reportError(new CryptoVaultException(e, ErrorMessages.ioError()));

        } catch (final Exception e) {
            this.owner.reportError(new CryptoVaultException(e, MessageCatalog.generalError(e.getMessage())));

        } finally {
            StreamUtils.closeQuietly(this.input);
            StreamUtils.closeQuietly(this.output);
        }
    }
}

package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPException;

/**
 * Class representing a task that logs the kind of transformation and copies the transformed data to the specified
 * output stream.
 *
 */
final class EncryptingCopyTask extends StreamTask {

    /**
     * Logger for debug output etc.
     */
    private static final Logger LOG = LogManager.getLogger(decode(""));

    /**
     * Masked debug messages.
     */
    private static final String[] MESSAGES = {decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    /**
     * The compressed data providing the decompressed input.
     */
    private final PGPCompressedData compressedData;

    /**
     * Constructor.
     *
     * @param owner the cipher factory to use for the operation.
     * @param compressedData information about the algorithm to use.
     * @param output the output stream.
     * @throws PGPException if the transformed input stream cannot be obtained.
     */
    EncryptingCopyTask(final CipherFactory owner, final PGPCompressedData compressedData, final OutputStream output)
            throws PGPException {
        super(owner, compressedData.getDataStream(), output);
        this.compressedData = compressedData;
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
                    mask = 66;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 123;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Executes the task.
     */
    @Override
    public final void run() {

        LOG.debug(MESSAGES[4]);

        switch (this.compressedData.getAlgorithm()) {
            case CompressionAlgorithmTags.UNCOMPRESSED:
                LOG.debug(MESSAGES[5]);
                break;

            case CompressionAlgorithmTags.ZIP:
                LOG.debug(MESSAGES[1]);
                break;

            case CompressionAlgorithmTags.ZLIB:
                LOG.debug(MESSAGES[3]);
                break;

            case CompressionAlgorithmTags.BZIP2:
                LOG.debug(MESSAGES[0]);
                break;

            default:
                LOG.debug(MESSAGES[2] + this.compressedData.getAlgorithm());
                break;
        }

        try {

            final BufferedOutputStream out = new BufferedOutputStream(this.output, 65536);
            StreamUtils.copy(this.input, out);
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

package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.bcpg.ArmoredInputStream;

/**
 * Class logging information about signed data held in a <code>ArmoredInputStream</code> and copying its content to the output
 * stream.
 *
 */
final class SignedDataTask extends StreamTask {

    private static final Logger LOG = LogManager.getLogger(decode(""));

    /**
     * Masked debug messages.
     */
    private static final String[] MESSAGES = {decode(""), decode(""), decode("")};

    /**
     * Constructor.
     *
     * @param owner Cipher factory.
     * @param armored the armored input.
     * @param output Output stream to write read data to.
     */
    SignedDataTask(final CipherFactory owner, final ArmoredInputStream armored, final OutputStream output) {
        super(owner, armored, output);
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
                    mask = 88;
                    break;
                case 1:
                    mask = 96;
                    break;
                case 2:
                    mask = 106;
                    break;
                case 3:
                    mask = 76;
                    break;
                default:
                    mask = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Reads the data and writes it to the specified output stream.
     */
    @Override
    public final void run() {

        try {
            final ArmoredInputStream armored = (ArmoredInputStream) this.input;

            LOG.debug(MESSAGES[1]);
            LOG.debug(MESSAGES[2]);
            LOG.debug(armored.getArmorHeaderLine());
            LOG.debug(MESSAGES[0]);
            final String[] headers = armored.getArmorHeaders();
            if (null != headers) {
                for (final String header : headers) {
                    LOG.debug(header);
                }
            }

            // now copy the data
            StreamUtils.copyNoFlush(this.input, this.output);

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

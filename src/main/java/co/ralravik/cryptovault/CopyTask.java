package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class copies data from the specified input to the output stream. Closes both streams upon completion of the copy
 * operation.
 *
 */
final class CopyTask extends StreamTask {

    /**
     * Constructor.
     *
     * @param owner the cipher factory.
     * @param input the input stream to read from.
     * @param output the output stream to write to.
     */
    CopyTask(final CipherFactory owner, final InputStream input, final OutputStream output) {
        super(owner, input, output);
    }

    /**
     * Runs the task.
     */
    @Override
    public final void run() {
        try {

            final BufferedOutputStream out = new BufferedOutputStream(this.output, 65536);
            StreamUtils.copy(this.input, out);
            out.close();

        } catch (final IOException e) {
            this.owner.reportError(new CryptoVaultException(e, ErrorMessages.ioError()));

        } catch (final Exception e) {
            this.owner.reportError(new CryptoVaultException(e,
                                                  MessageCatalog.generalError(e.getMessage())));

        } finally {

            StreamUtils.closeQuietly(this.input);
            StreamUtils.closeQuietly(this.output);
        }
    }

}

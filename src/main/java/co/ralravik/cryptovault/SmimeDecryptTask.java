/*
 * Decrypts an S/MIME enveloped message read from the task's input stream and writes the plaintext
 * to its output stream, using the configured recipient certificate and private key. run parses the
 * input into a MimeMessage, spooling it to a temporary file first when configured, then builds a
 * recipient id from the certificate's issuer and serial number. It finds the matching
 * RecipientInformation and opens its content with either a JCE recipient or a Bouncy Castle
 * lightweight RSA recipient. Checked failures go to the owning CipherFactory through reportError
 * instead of being thrown, and the finally block disposes the temp file and closes both streams
 * whatever the outcome.
 */
package co.ralravik.cryptovault;

import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.util.SharedFileInputStream;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.JcaPrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.cms.KeyAgreeRecipientId;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.bc.BcRSAKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.CMSException;

final class SmimeDecryptTask extends StreamTask
{
    private static final Logger log;
    /**
     * Supplies the temp-file switch, the temp directory, the JCE switch and the optional JCE
     * provider name read by run.
     */
    private final CryptoConfig config;
    /**
     * Cast to CryptoCertificate on the Bouncy Castle path and to CertificateWrapper on the JCE
     * path, so its runtime type must match config.isJceEnabled(); a ClassCastException is not
     * among the caught exceptions and leaves run after the finally block.
     */
    private final KeyRecord recipientRecord;
    /**
     * Cast to JcaPrivateKeyWrapper on the JCE path and to PrivateKeyWrapper otherwise, with the
     * same need to match config.isJceEnabled().
     */
    private final NamedKeyMaterial recipientKey;
    /**
     * Filled once at class load; run only indexes it for log text and for the temp file prefix and
     * suffix.
     */
    private static final String[] strings;
    
    static {
        final String[] encoded = { "", "", "\177aYYs", "", "", "", "", "", "", "", "\"x]D", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        log = LogManager.getLogger(decode(""));
    }
    
    // Decodes the XOR-obfuscated string constants.
    private static String decode(final String encoded) {
        // Character i is XORed with one of five keys chosen by i % 5, so index 7 uses position 2
        // and key 48; the result is interned so equal constants share one instance.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 12;
                    break;
                }
                case 1: {
                    key = 12;
                    break;
                }
                case 2: {
                    key = 48;
                    break;
                }
                case 3: {
                    key = 52;
                    break;
                }
                default: {
                    key = 22;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * Both streams go to StreamTask, and run closes them in its finally block, so callers must not
     * expect either to stay open afterwards.
     */
    SmimeDecryptTask(final CryptoConfig config, final CipherFactory owner, final InputStream inputStream, final OutputStream outputStream, final KeyRecord recipientRecord, final NamedKeyMaterial recipientKey) {
        super(owner, inputStream, outputStream);
        this.config = config;
        this.recipientRecord = recipientRecord;
        this.recipientKey = recipientKey;
    }
    
    @Override
    public final void run() {
        // Read once at the start; a nonzero value changes the temp-file, recipient-id and
        // recipient-selection branches below.
        int state = RunState.state;
        File file = null;
        SharedFileInputStream sharedInput = null;
        try {
            try {
                final BufferedInputStream bufferedInput = new BufferedInputStream(this.input, 65536);
                final Session session = Session.getDefaultInstance(System.getProperties(), null);
                MimeMessage message;
                SmimeDecryptTask.log.debug(strings[0]);
                // Spooling lets MimeMessage read from a SharedFileInputStream, which serves
                // message parts from the file instead of holding the whole message in memory.
                if (state != 0 || this.config.useTempFile()) {
                    // Buffer the message in a temporary file before parsing it
                    final String tempDirectory = this.config.getTempDirectory();
                    if (state != 0) {
                        file = File.createTempFile(tempDirectory, strings[10]);
                    }
                    else if (tempDirectory != null) {
                        file = new File(tempDirectory);
                        // A non-null temp directory places the file inside it; otherwise the
                        // system default temp directory is used.
                        file = File.createTempFile(strings[2], strings[10], file);
                    }
                    else {
                        file = File.createTempFile(strings[2], strings[10]);
                    }
                    SmimeDecryptTask.log.debug(strings[8] + file.getAbsolutePath());
                    // A fallback only; the finally block deletes the file explicitly through
                    // TempFiles.delete.
                    file.deleteOnExit();
                    FileOutputStream fileOutputStream = null;
                    BufferedOutputStream bufferedOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(file);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        StreamUtils.copyNoFlush(bufferedInput, bufferedOutputStream);
                    }
                    finally {
                        // Closing the buffered stream first flushes its remaining bytes into the
                        // file before SharedFileInputStream opens it; the second close on the file
                        // stream is then harmless.
                        StreamUtils.closeQuietly(bufferedOutputStream);
                        StreamUtils.closeQuietly(fileOutputStream);
                    }
                    // Kept in a variable outside the try so the finally block can dispose it.
                    sharedInput = new SharedFileInputStream(file);
                    message = new MimeMessage(session, sharedInput);
                }
                else {
                    message = new MimeMessage(session, bufferedInput);
                    file = null;
                }
                // Also closes this.input; in the direct path the MimeMessage constructor has
                // already parsed the whole stream, and in the spooled path the message reads from
                // the file instead.
                bufferedInput.close();
                // Input that is not enveloped S/MIME data surfaces as a MessagingException or
                // CMSException, both reported as decryption failures below.
                final SMIMEEnveloped enveloped = new SMIMEEnveloped(message);
                KeyTransRecipientId recipientId;
                // Recipients are matched by issuer and serial number; the Bouncy Castle path takes
                // them from an X509CertificateHolder, the JCE path from an X509Certificate.
                if (state != 0 || !this.config.isJceEnabled()) {
                    final X509CertificateHolder certificateHolder = ((CryptoCertificate)this.recipientRecord).getCertificate();
                    recipientId = new KeyTransRecipientId(certificateHolder.getIssuer(), certificateHolder.getSerialNumber());
                }
                else {
                    final CertificateWrapper certificateWrapper = (CertificateWrapper)this.recipientRecord;
                    final X509Certificate certificate = certificateWrapper.getCertificate();
                    if (certificateWrapper.isValid()) {
                        throw new CryptoVaultException(ErrorMessages.unsupportedKey(strings[5]));
                    }
                    recipientId = new JceKeyTransRecipientId(certificate.getIssuerX500Principal(), certificate.getSerialNumber());
                }
                // Each recipient is logged at debug level, numbered from 1; once the iterator is
                // exhausted the matching recipient is looked up by id, which yields null when none
                // matches.
                final RecipientInformationStore recipients = enveloped.getRecipientInfos();
                final Iterator<RecipientInformation> iterator = recipients.getRecipients().iterator();
                int index = 1;
                RecipientInformation recipient;
                while (true) {
                    if (!iterator.hasNext()) {
                        recipient = recipients.get(recipientId);
                        break;
                    }
                    final RecipientInformation info = iterator.next();
                    if (state != 0) {
                        recipient = info;
                        break;
                    }
                    final RecipientId rid = info.getRID();
                    if (rid instanceof KeyTransRecipientId) {
                        final KeyTransRecipientId keyTransId = (KeyTransRecipientId)info.getRID();
                        // intValue keeps only the low 32 bits of the serial, so a serial of
                        // 0x1000000FF is logged as ff.
                        SmimeDecryptTask.log.debug(strings[1] + index + strings[12] + keyTransId.getIssuer() + strings[7] + Integer.toHexString(keyTransId.getSerialNumber().intValue()));
                    }
                    else if (rid instanceof KeyAgreeRecipientId) {
                        final KeyAgreeRecipientId keyAgreeId = (KeyAgreeRecipientId)info.getRID();
                        SmimeDecryptTask.log.debug(strings[1] + index + strings[6] + keyAgreeId.getIssuer() + strings[7] + Integer.toHexString(keyAgreeId.getSerialNumber().intValue()));
                    }
                    // Converts the key-encryption algorithm identifier into a readable name for
                    // the debug log.
                    SmimeDecryptTask.log.debug(strings[11] + new DefaultAlgorithmNameFinder().getAlgorithmName(info.getKeyEncryptionAlgorithm()));
                    ++index;
                }
                if (state != 0) {
                    return;
                }
                // A missing recipient is reported rather than thrown, and the finally block still
                // cleans up.
                if (recipient == null) {
                    SmimeDecryptTask.log.info(strings[9]);
                    SmimeDecryptTask.log.debug(strings[4] + this.recipientRecord.getAlias());
                    this.owner.reportError(new CryptoVaultException(SecurityErrorMessages.recipientNotFound()));
                    return;
                }
                final CMSTypedStream content;
                if (state == 0 && this.config.isJceEnabled()) {
                    final CertificateWrapper certificateWrapper = (CertificateWrapper)this.recipientRecord;
                    certificateWrapper.getCertificate();
                    final JcaPrivateKeyWrapper jcaPrivateKey = (JcaPrivateKeyWrapper)this.recipientKey;
                    // A true result selects a key-transport recipient; otherwise a key-agreement
                    // recipient is built from the same private key.
                    if (certificateWrapper.isLocked()) {
                        final JceKeyTransEnvelopedRecipient keyTransRecipient = new JceKeyTransEnvelopedRecipient((PrivateKey)jcaPrivateKey.getKey());
                        // A null provider name leaves the JCE provider choice to the library's
                        // default lookup.
                        if (this.config.getJceProviderName() != null) {
                            keyTransRecipient.setProvider(this.config.getJceProviderName());
                        }
                        content = recipient.getContentStream(keyTransRecipient);
                    }
                    else {
                        final JceKeyAgreeEnvelopedRecipient keyAgreeRecipient = new JceKeyAgreeEnvelopedRecipient((PrivateKey)jcaPrivateKey.getKey());
                        if (this.config.getJceProviderName() != null) {
                            keyAgreeRecipient.setProvider(this.config.getJceProviderName());
                        }
                        content = recipient.getContentStream(keyAgreeRecipient);
                    }
                }
                else {
                    final PrivateKeyWrapper privateKeyWrapper = (PrivateKeyWrapper)this.recipientKey;
                    // The encoded private key bytes are parsed into a lightweight key parameter;
                    // this recipient handles RSA key transport only.
                    content = recipient.getContentStream(new BcRSAKeyTransEnvelopedRecipient(PrivateKeyFactory.createKey(privateKeyWrapper.getEncoded())));
                }
                // Decryption happens as the content stream is read, so failures can surface during
                // this copy as IOException or CMSException.
                StreamUtils.copyBuffered(content.getContentStream(), this.output, 65536);
                SmimeDecryptTask.log.info(strings[3]);
            }
            catch (MessagingException ex) {
                // Parsing and CMS failures map to decryptionFailed, I/O failures to ioFailure, and
                // a CryptoVaultException is passed on unchanged.
                this.owner.reportError(new CryptoVaultException(ex, ErrorMessages.decryptionFailed()));
            }
            catch (CMSException ex) {
                this.owner.reportError(new CryptoVaultException(ex, ErrorMessages.decryptionFailed()));
            }
            catch (IOException ex2) {
                this.owner.reportError(new CryptoVaultException(ex2, ErrorMessages.ioFailure()));
            }
            catch (CryptoVaultException ex3) {
                this.owner.reportError(ex3);
            }
        }
        finally {
            // Disposing the shared stream before deletion leaves no open handle on the temp file
            // when TempFiles.delete runs.
            if (sharedInput != null) StreamUtils.closeQuietly(sharedInput::dispose);
            TempFiles.delete(file, this.owner);
            StreamUtils.closeQuietly(this.input);
            StreamUtils.closeQuietly(this.output);
        }
        // Only reached when run did not return early or end with an uncaught exception; the
        // incremented state is published for the next task's run.
        if (CryptoVaultException.sanityLevel != 0) {
            ++state;
            RunState.state = state;
        }
    }
}

/*
 * Reads CMS enveloped data from the input stream, finds the recipient entry that matches the
 * configured certificate, decrypts its content with the recipient's key, and copies the plaintext
 * to the output stream. run first logs each recipient entry. It then takes one of two paths chosen
 * by the config: a JCE path that matches by certificate through Jce recipient ids, or a Bouncy
 * Castle path that matches by issuer and serial number. On either path a TokenKey gets a
 * token-based decryptor. Exceptions are reported to the owner as CryptoVaultException, and both
 * streams are closed at the end whether or not the run succeeded.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.JcaPrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.token.TokenKey;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.cms.KeyAgreeRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientId;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.bc.BcRSAKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;

final class SigningTask extends StreamTask {
    
    /**
     * Log texts and messages filled when the class loads and read by index in run. Entry 10 is the
     * assertion message used by the constructor.
     */
    private static final String[] strings;
    
    private static final Logger logger;
    
    /**
     * Cast in run to CertificateWrapper on the JCE path or to CryptoCertificate otherwise. A
     * record of the wrong type fails there with a ClassCastException, which is reported as a
     * general error.
     */
    private final KeyRecord recipient;
    
    /**
     * Expected to be a TokenKey, or else a JcaPrivateKeyWrapper on the JCE path or a
     * PrivateKeyWrapper on the Bouncy Castle path.
     */
    private final NamedKeyMaterial recipientKey;
    
    /**
     * Chooses the decryption path and supplies the optional JCE provider name.
     */
    private final CryptoConfig config;
    
    static {
        String[] values = new String[11];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        values[4] = decode("");
        values[5] = decode("");
        values[6] = decode("");
        values[7] = decode("");
        values[8] = decode("");
        values[9] = decode("");
        values[10] = decode("");
        strings = values;
        logger = LogManager.getLogger(decode(""));
    }
    
    // Reverses the XOR obfuscation of a string literal.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int pos = 0;
        // Each char is XORed with a mask chosen by its position modulo 5. For example, positions 1
        // and 6 both use 3.
        while (pos < chars.length) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 3;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 12;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        }
        return new String(chars).intern();
    }
    
    private boolean hasRequiredKeys() {
        // True only when config, recipient and recipientKey are all non-null.
        return (this.config != null && this.recipient != null && this.recipientKey != null);
    }
    
    SigningTask(CryptoConfig config, CipherFactory owner, InputStream input, OutputStream output, KeyRecord recipient, NamedKeyMaterial recipientKey) {
        super(owner, input, output);
        this.config = config;
        this.recipient = recipient;
        this.recipientKey = recipientKey;
        // This check runs only when assertions are enabled. Otherwise null arguments pass and run
        // later fails with a NullPointerException, which reaches the general catch.
        assert hasRequiredKeys() : strings[10];
    }
    
    @Override
    public final void run() {
        try {
            hasRequiredKeys();
            logger.debug(strings[7]);
            // Only the recipient infos are parsed here. The encrypted content is read later
            // through the stream returned by getContentStream.
            RecipientInformationStore recipients = new CMSEnvelopedDataParser(this.input).getRecipientInfos();
            Iterator<RecipientInformation> iterator = recipients.getRecipients().iterator();
            // Starts at 1 so the logged entry numbers count from one.
            int entryCount = 1;
            // Log every entry found in the parsed input.
            while (iterator.hasNext()) {
                RecipientInformation recipientInfo = iterator.next();
                RecipientId recipientId = recipientInfo.getRID();
                if (recipientId instanceof KeyTransRecipientId) {
                    KeyTransRecipientId keyTransId = (KeyTransRecipientId)recipientInfo.getRID();
                    // Only the low 32 bits of the serial are logged in hex. For example, a serial
                    // of 0x1000000FF is logged as ff.
                    logger.debug(strings[3] + entryCount + strings[1] + keyTransId.getIssuer() + strings[5] + Integer.toHexString(keyTransId.getSerialNumber().intValue()));
                } else if (recipientId instanceof KeyAgreeRecipientId) {
                    KeyAgreeRecipientId keyAgreeId = (KeyAgreeRecipientId)recipientInfo.getRID();
                    // Key agreement entries log the entry number and serial only, with no issuer.
                    logger.debug(strings[3] + entryCount + "" + Integer.toHexString(keyAgreeId.getSerialNumber().intValue()));
                } 
                logger.debug(strings[4] + (new DefaultAlgorithmNameFinder()).getAlgorithmName(recipientInfo.getKeyEncryptionAlgorithm()));
                entryCount++;
            } 
            CMSTypedStream content;
            // The config chooses the JCE path, which matches by certificate, or the Bouncy Castle
            // path, which matches by issuer and serial.
            if (this.config.isJceEnabled()) {
                CertificateWrapper keyWrapper = (CertificateWrapper)this.recipient;
                X509Certificate certificate = keyWrapper.getCertificate();
                RecipientId recipientId;
                // When the wrapper is valid, the entry is looked up as a key agreement recipient.
                // Otherwise it is looked up as a key transport recipient. The same check later
                // chooses the matching decryptor.
                if (keyWrapper.isValid()) {
                    recipientId = new JceKeyAgreeRecipientId(certificate);
                } else {
                    recipientId = new JceKeyTransRecipientId(certificate);
                }
                RecipientInformation recipientInfo = recipients.get(recipientId);
                // A null lookup means no entry in the message matches this certificate, so the
                // failure is logged and reported as recipientNotFound.
                if (recipientInfo == null) {
                    logger.info(strings[0]);
                    throw new CryptoVaultException(SecurityErrorMessages.recipientNotFound());
                }
                logger.debug(strings[8]);
                // Token keys go through TokenKeyDecryptor. Any other key must be a
                // JcaPrivateKeyWrapper holding a java.security.PrivateKey.
                if (this.recipientKey instanceof TokenKey) {
                    content = recipientInfo.getContentStream(new TokenKeyDecryptor((TokenKey)this.recipientKey));
                } else {
                    JcaPrivateKeyWrapper jcaPrivateKey = (JcaPrivateKeyWrapper)this.recipientKey;
                    if (keyWrapper.isValid()) {
                        JceKeyAgreeEnvelopedRecipient keyAgreeRecipient = new JceKeyAgreeEnvelopedRecipient((PrivateKey)jcaPrivateKey.getKey());
                        // The provider is set only when a name is configured. Otherwise provider
                        // choice is left to the recipient's default.
                        if (this.config.getJceProviderName() != null)
                            keyAgreeRecipient.setProvider(this.config.getJceProviderName()); 
                        content = recipientInfo.getContentStream(keyAgreeRecipient);
                    } else if (this.config.getJceProviderName() != null) {
                        // setProvider returns the recipient, so it can be passed straight to
                        // getContentStream.
                        content = recipientInfo.getContentStream(new JceKeyTransEnvelopedRecipient((PrivateKey)jcaPrivateKey.getKey()).setProvider(this.config.getJceProviderName()));
                    } else {
                        content = recipientInfo.getContentStream(new JceKeyTransEnvelopedRecipient((PrivateKey)jcaPrivateKey.getKey()));
                    } 
                } 
            } else {
                CryptoCertificate cert = (CryptoCertificate)this.recipient;
                X509CertificateHolder certificateHolder = cert.getCertificate();
                // Decryption goes ahead only for a locked certificate. An unlocked one is rejected
                // with unsupportedKey when valid and keyUnavailable when not.
                if (cert.isLocked()) {
                    // The lookup key is built from the certificate holder's issuer and serial
                    // number, so only key transport entries can match here.
                    RecipientInformation recipientInfo = recipients.get(new KeyTransRecipientId(certificateHolder.getIssuer(), certificateHolder.getSerialNumber()));
                    if (recipientInfo == null) {
                        logger.info(strings[0]);
                        logger.debug(strings[6] + this.recipient.getAlias());
                        throw new CryptoVaultException(SecurityErrorMessages.recipientNotFound());
                    }
                    logger.debug(strings[8]);
                    // Checked after the entry is found, so a locked certificate that is valid gets
                    // keyAccessDenied rather than recipientNotFound.
                    if (cert.isValid())
                        throw new CryptoVaultException(ErrorMessages.keyAccessDenied(cert.getOwner())); 
                    if (this.recipientKey instanceof TokenKey) {
                        content = recipientInfo.getContentStream(new TokenKeyUnwrapper((TokenKey)this.recipientKey));
                    } else {
                        // PrivateKeyFactory turns the wrapped key info into a Bouncy Castle key
                        // parameter for RSA key transport.
                        content = recipientInfo.getContentStream(new BcRSAKeyTransEnvelopedRecipient(PrivateKeyFactory.createKey(((PrivateKeyWrapper)this.recipientKey).getKeyInfo())));
                    } 
                } else if (cert.isValid()) {
                    throw new CryptoVaultException(ErrorMessages.unsupportedKey(strings[2]));
                } else {
                    throw new CryptoVaultException(ErrorMessages.keyUnavailable(cert.getOwner()));
                } 
            } 
            // The content is decrypted as it is read, so some errors in the data may only appear
            // during this copy, which uses a 65536-byte buffer.
            StreamUtils.copyBuffered(content.getContentStream(), this.output, 65536);
        } catch (CryptoVaultException ex) {
            // CryptoVaultException is passed on unchanged. The catches below wrap other exception
            // types with a matching catalog message.
            this.owner.reportError(ex);
        } catch (CMSException ex) {
            // Besides being reported to the owner, the CMS exception is also printed to standard
            // output.
            System.out.println(ex);
            this.owner.reportError(new CryptoVaultException(ex, ErrorMessages.cmsError()));
        } catch (IOException ex) {
            this.owner.reportError(new CryptoVaultException(ex, ErrorMessages.ioError()));
        } catch (Exception e) {
            this.owner.reportError(new CryptoVaultException(e, MessageCatalog.generalError(e.getMessage())));
        } finally {
            // Runs on every exit path, after the owner has been told of any error. It logs
            // completion and closes both streams.
            logger.info(strings[9]);
            StreamUtils.closeQuietly(this.input);
            StreamUtils.closeQuietly(this.output);
        } 
    }
}

package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper2;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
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
import org.bouncycastle.bp;
import org.bouncycastle.ci;
import org.bouncycastle.cn;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.dp;
import org.bouncycastle.ei;
import org.bouncycastle.gi;
import org.bouncycastle.hi;
import org.bouncycastle.hu;
import org.bouncycastle.idb;
import org.bouncycastle.j3;
import org.bouncycastle.je;
import org.bouncycastle.pk;
import org.bouncycastle.t9;

final class SmimeDecryptTask extends StreamTask
{
    private static final Logger log;
    private final CryptoConfig options;
    private final KeyRecord credentialSource;
    private final NamedKeyMaterial keySource;
    private static final String[] strings;
    
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        log = LogManager.getLogger(decode(""));
    }
    
    // Decodes the XOR-obfuscated string constants.
    private static String decode(final String encoded) {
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
    
    SmimeDecryptTask(final CryptoConfig options, final CipherFactory cipherFactory, final InputStream inputStream, final OutputStream outputStream, final KeyRecord credentialSource, final NamedKeyMaterial keySource) {
        super(cipherFactory, inputStream, outputStream);
        this.options = options;
        this.credentialSource = credentialSource;
        this.keySource = keySource;
    }
    
    @Override
    public final void run() {
        int state = RunState.state;
        File file = null;
        try {
            try {
                final BufferedInputStream bInput = new BufferedInputStream(this.input, 65536);
                final Session defaultInstance = Session.getDefaultInstance(System.getProperties(), null);
                MimeMessage message;
                SmimeDecryptTask.log.debug(strings[0]);
                if (state != 0 || this.options.isUseTempFile()) {
                    // Buffer the message in a temporary file before parsing it
                    final String n = this.options.getTempDirectory();
                    if (state != 0) {
                        file = File.createTempFile(n, strings[10]);
                    }
                    else if (n != null) {
                        file = new File(n);
                        file = File.createTempFile(strings[2], strings[10], file);
                    }
                    else {
                        file = File.createTempFile(strings[2], strings[10]);
                    }
                    SmimeDecryptTask.log.debug(strings[8] + file.getAbsolutePath());
                    file.deleteOnExit();
                    FileOutputStream fileOutputStream = null;
                    BufferedOutputStream bufferedOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(file);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                        StreamUtils.copyNoFlush(bInput, bufferedOutputStream);
                    }
                    finally {
                        StreamUtils.closeQuietly(bufferedOutputStream);
                        StreamUtils.closeQuietly(fileOutputStream);
                    }
                    message = new MimeMessage(defaultInstance, new org.bouncycastle.mail.smime.kb(file));
                }
                else {
                    message = new MimeMessage(defaultInstance, bInput);
                    file = null;
                }
                bInput.close();
                final org.bouncycastle.mail.smime.bb enveloped = new org.bouncycastle.mail.smime.bb(message);
                gi recipientId;
                if (state != 0 || !this.options.useJceProvider()) {
                    final cn cn = ((CryptoCertificate)this.credentialSource).getHolder();
                    recipientId = new gi(cn.n(), cn.e());
                }
                else {
                    final CertificateWrapper certificateWrapper = (CertificateWrapper)this.credentialSource;
                    final X509Certificate certificate = certificateWrapper.getCertificate();
                    if (certificateWrapper.isValid()) {
                        throw new CryptoVaultException(ErrorMessages.get(strings[5]));
                    }
                    recipientId = new hi(certificate.getIssuerX500Principal(), certificate.getSerialNumber());
                }
                final bp bp = enveloped.f();
                final Iterator iterator = bp.a().iterator();
                int index = 1;
                idb recipient;
                while (true) {
                    if (!iterator.hasNext()) {
                        recipient = bp.b(recipientId);
                        break;
                    }
                    final idb info = (idb)iterator.next();
                    if (state != 0) {
                        recipient = info;
                        break;
                    }
                    final ci rid = info.d();
                    if (rid instanceof gi) {
                        final gi gi = (gi)info.d();
                        SmimeDecryptTask.log.debug(strings[1] + index + strings[12] + gi.a_3() + strings[7] + Integer.toHexString(gi.b().intValue()));
                    }
                    else {
                        final ei ei = (ei)info.d();
                        SmimeDecryptTask.log.debug(strings[1] + index + strings[6] + ei.c() + strings[7] + Integer.toHexString(ei.b().intValue()));
                    }
                    SmimeDecryptTask.log.debug(strings[11] + new dp().a(info.g()));
                    ++index;
                }
                if (state != 0) {
                    return;
                }
                if (recipient == null) {
                    SmimeDecryptTask.log.info(strings[9]);
                    SmimeDecryptTask.log.debug(strings[4] + this.credentialSource.getAlias());
                    this.owner.setError(new CryptoVaultException(ErrorMessages3.recipientNotFound()));
                    return;
                }
                final je content;
                if (state == 0 && this.options.useJceProvider()) {
                    final CertificateWrapper certificateWrapper2 = (CertificateWrapper)this.credentialSource;
                    certificateWrapper2.getCertificate();
                    final PrivateKeyWrapper2 privateKeyWrapper2 = (PrivateKeyWrapper2)this.keySource;
                    if (certificateWrapper2.isLocked()) {
                        final j3 lockedRecipient = new j3((PrivateKey)privateKeyWrapper2.getKey());
                        if (this.options.getProvider() != null) {
                            lockedRecipient.b(this.options.getProvider());
                        }
                        content = recipient.c(lockedRecipient);
                    }
                    else {
                        final pk keyRecipient = new pk((PrivateKey)privateKeyWrapper2.getKey());
                        if (this.options.getProvider() != null) {
                            keyRecipient.b(this.options.getProvider());
                        }
                        content = recipient.c(keyRecipient);
                    }
                }
                else {
                    final PrivateKeyWrapper privateKeyWrapper = (PrivateKeyWrapper)this.keySource;
                    content = recipient.c(new hu(PrivateKeyFactory.createKey(privateKeyWrapper.getEncodedKey())));
                }
                StreamUtils.copyBuffered(content.c(), this.output, 65536);
                SmimeDecryptTask.log.info(strings[3]);
            }
            catch (MessagingException ex) {
                this.owner.setError(new CryptoVaultException(ex, ErrorMessages.decryptionFailed()));
            }
            catch (t9 t9Exception) {
                this.owner.setError(new CryptoVaultException(t9Exception, ErrorMessages.decryptionFailed()));
            }
            catch (IOException ex2) {
                this.owner.setError(new CryptoVaultException(ex2, ErrorMessages.ioFailure()));
            }
            catch (CryptoVaultException ex3) {
                this.owner.setError(ex3);
            }
        }
        finally {
            Pass.deleteTempFile(file, this.owner);
            StreamUtils.closeQuietly((Closeable)this.input);
            StreamUtils.closeQuietly(this.output);
        }
        if (CryptoVaultException.sanityLevel != 0) {
            ++state;
            RunState.state = state;
        }
    }
}

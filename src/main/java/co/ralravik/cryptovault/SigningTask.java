package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper2;
import co.ralravik.cryptovault.crypto.api.token.TokenKey;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages3;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.bp;
import org.bouncycastle.ci;
import org.bouncycastle.cn;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.dp;
import org.bouncycastle.ei;
import org.bouncycastle.fi;
import org.bouncycastle.gi;
import org.bouncycastle.hi;
import org.bouncycastle.hu;
import org.bouncycastle.idb;
import org.bouncycastle.j3;
import org.bouncycastle.je;
import org.bouncycastle.pk;
import org.bouncycastle.st;
import org.bouncycastle.t9;

final class SigningTask extends StreamTask {
    
    private static final String[] strings;
    
    private static final Logger logger;
    
    private final KeyRecord credential;
    
    private final NamedKeyMaterial signer;
    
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
        do {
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
        } while (pos < chars.length);
        return new String(chars).intern();
    }
    
    private boolean hasRequiredKeys() {
        return (this.config != null && this.credential != null && this.signer != null);
    }
    
    SigningTask(CryptoConfig config, CipherFactory cipherFactory, InputStream input, OutputStream output, KeyRecord credential, NamedKeyMaterial signer) {
        super(cipherFactory, input, output);
        this.config = config;
        this.credential = credential;
        this.signer = signer;
        assert hasRequiredKeys() : strings[10];
    }
    
    @Override
    public final void run() {
        try {
            hasRequiredKeys();
            logger.debug(strings[7]);
            bp generator = new st(this.input).f();
            Iterator iterator = generator.a().iterator();
            int entryCount = 1;
            // Log every entry found in the parsed input.
            while (iterator.hasNext()) {
                idb signerInfoEntry = (idb)iterator.next();
                ci signerIdentifier = signerInfoEntry.d();
                if (signerIdentifier instanceof gi) {
                    gi gi = (gi)signerInfoEntry.d();
                    logger.debug(strings[3] + entryCount + strings[1] + gi.a_3() + strings[5] + Integer.toHexString(gi.b().intValue()));
                } else {
                    ei ei = (ei)signerInfoEntry.d();
                    logger.debug(strings[3] + entryCount + "" + Integer.toHexString(ei.b().intValue()));
                } 
                logger.debug(strings[4] + (new dp()).a(signerInfoEntry.g()));
                entryCount++;
            } 
            je attached;
            if (this.config.usesX509Certificates()) {
                CertificateWrapper keyWrapper = (CertificateWrapper)this.credential;
                X509Certificate certificate = keyWrapper.getCertificate();
                ci bouncyId;
                if (keyWrapper.isValid()) {
                    bouncyId = new fi(certificate);
                } else {
                    bouncyId = new hi(certificate);
                }
                idb signerInfoEntry = generator.b(bouncyId);
                if (signerInfoEntry == null) {
                    logger.info(strings[0]);
                    throw new CryptoVaultException(ErrorMessages3.recipientNotFound());
                }
                logger.debug(strings[8]);
                if (this.signer instanceof TokenKey) {
                    attached = signerInfoEntry.c(new TokenKeyDecryptor((TokenKey)this.signer));
                } else {
                    PrivateKeyWrapper2 privateKeyWrapper2 = (PrivateKeyWrapper2)this.signer;
                    if (keyWrapper.isValid()) {
                        pk recipient = new pk((PrivateKey)privateKeyWrapper2.getPrivateKey());
                        if (this.config.getProvider() != null)
                            recipient.b(this.config.getProvider()); 
                        attached = signerInfoEntry.c(recipient);
                    } else if (this.config.getProvider() != null) {
                        attached = signerInfoEntry.c(new j3((PrivateKey)privateKeyWrapper2.getPrivateKey()).b(this.config.getProvider()));
                    } else {
                        attached = signerInfoEntry.c(new j3((PrivateKey)privateKeyWrapper2.getPrivateKey()));
                    } 
                } 
            } else {
                CryptoCertificate cert = (CryptoCertificate)this.credential;
                cn cert2 = cert.getCertificate();
                if (cert.isLocked()) {
                    idb signerInfoEntry = generator.b(new gi(cert2.n(), cert2.e()));
                    if (signerInfoEntry == null) {
                        logger.info(strings[0]);
                        logger.debug(strings[6] + this.credential.getAlias());
                        throw new CryptoVaultException(ErrorMessages3.recipientNotFound());
                    }
                    PrivateKeyWrapper signerKey = (PrivateKeyWrapper)this.signer;
                    logger.debug(strings[8]);
                    if (cert.isAccessDenied())
                        throw new CryptoVaultException(ErrorMessages.keyAccessDenied(cert.getOwner())); 
                    if (this.signer instanceof TokenKey) {
                        attached = signerInfoEntry.c(new TokenKeyUnwrapper((TokenKey)this.signer));
                    } else {
                        attached = signerInfoEntry.c(new hu(PrivateKeyFactory.createKey(signerKey.getKeyInfo())));
                    } 
                } else if (cert.isAccessDenied()) {
                    ei ei = new ei(cert2.n(), cert2.e());
                    throw new CryptoVaultException(ErrorMessages.unsupportedKey(strings[2]));
                } else {
                    throw new CryptoVaultException(ErrorMessages.keyUnavailable(cert.getOwner()));
                } 
            } 
            StreamUtils.copyBuffered(attached.c(), this.output, 65536);
        } catch (CryptoVaultException ex) {
            this.owner.onError(ex);
        } catch (t9 ex) {
            System.out.println(ex);
            this.owner.onError(new CryptoVaultException(ex, ErrorMessages.cmsError()));
        } catch (IOException ex) {
            this.owner.onError(new CryptoVaultException(ex, ErrorMessages.ioError()));
        } catch (Exception e) {
            this.owner.onError(new CryptoVaultException(e, MessageCatalog.unexpectedError(e.getMessage())));
        } finally {
            logger.info(strings[9]);
            StreamUtils.closeQuietly((Closeable)this.input);
            StreamUtils.closeQuietly(this.output);
        } 
    }
}

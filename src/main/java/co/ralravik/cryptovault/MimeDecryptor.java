package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cn;
import org.bouncycastle.dbb;
import org.bouncycastle.fg;
import org.bouncycastle.gp;
import org.bouncycastle.k5;
import org.bouncycastle.k7;
import org.bouncycastle.lcb;
import org.bouncycastle.sab;
import org.bouncycastle.t9;
import org.bouncycastle.td;
import org.bouncycastle.y1;

/**
 * Reads a multipart MIME message from an input stream, optionally verifies
 *  its signatures, and writes the extracted content to an output stream.
 */
final class MimeDecryptor extends StreamTask {
	
	// text constants are stored masked and unmasked when the class loads
	private static final String[] TEXTS = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};

	private final static Logger logger = LogManager.getLogger(decode(""));

	
	private final CryptoConfig settings;
	private final KeyRecord keyStore;
	
	 
	/**
	 * Construct the decryptor.
	 * 
	 * @param settings  The settings for this instance.
	 * @param cipherFactory   The factory passed to the base task.
	 * @param inStream  The input stream where the message should
	 *  be read.
	 * @param outStream  The output stream where the extracted content will be
	 *  written.
	 * @param keyStore The key record that supplies the certificate used to
	 *  verify signatures.
	 */
	MimeDecryptor(final CryptoConfig settings, CipherFactory cipherFactory, InputStream inStream,
			OutputStream outStream, KeyRecord keyStore) {
		
		super(cipherFactory, inStream, outStream);
		
		this.settings = settings;

		// keep the key record that supplies the verification certificates
		this.keyStore = keyStore;
		
	}
	
	
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 113;
					break;
				case 1:
					mask = 37;
					break;
				case 2:
					mask = 100;
					break;
				case 3:
					mask = 1;
					break;
				default:
					mask = 9;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	
	/**
	 * Processes the message.  When this method returns, successfully 
	 *  complete or not, all streams are closed and any error has been
	 *  reported to the owner.
	 */
	@Override
	public final void run() {
		
		File tempFile = null;
		
		try {
			
			logger.debug(TEXTS[10]);
			
			// Set up a buffered input stream
			BufferedInputStream bufferedInStream = new BufferedInputStream(input, 65536);
			
			Session s = Session.getDefaultInstance(System.getProperties(), null);
			MimeMessage m = null;
			
			// If so configured write the input stream out to a temp file first.
			if (settings.useTempFile()) {  
				
				String tempDir = settings.getTempDirectory();

				if (tempDir != null) {
					tempFile = new File(tempDir);
					tempFile = File.createTempFile(TEXTS[8], TEXTS[7], tempFile);
				} else
					tempFile = File.createTempFile(TEXTS[8], TEXTS[7]);

				
				String tempDirMsg = TEXTS[5] + tempFile.getAbsolutePath();
				logger.debug(tempDirMsg);
				
				// delete on exit unless it is already deleted
				tempFile.deleteOnExit();
				
				BufferedOutputStream bufferedTempOutStream = null;
				FileOutputStream tempOutStream = null;
				
				
				try {
					
					tempOutStream = new FileOutputStream(tempFile);
					bufferedTempOutStream = new BufferedOutputStream(tempOutStream);
					
					// copy the MIME message from the input stream to the temp file
					StreamUtils.copyNoFlush(bufferedInStream, bufferedTempOutStream);
					
				} finally {
					
					// ensure that any resources "finally" get cleaned up and 
					//	disposed of...
					StreamUtils.closeQuietly(bufferedTempOutStream);
					StreamUtils.closeQuietly(tempOutStream);
					
				}
				
				// Read the message from the temp file.
				m = new MimeMessage(s, new org.bouncycastle.mail.smime.kb(tempFile));
				
			} else {
			
				// Read the message directly from the input stream
				m = new MimeMessage(s, bufferedInStream);
				
			}

			
			// shut down the buffered stream immediately
			bufferedInStream.close();
			
			

			Object content = m.getContent();

			logger.debug(TEXTS[9] 
							+ content.getClass().getName());
			
			if (content instanceof MimeMultipart) {

				MimeMultipart mp = (MimeMultipart) content;
							
				// signatures are only handled for these MIME types
				if (m.isMimeType(TEXTS[6]) || m.isMimeType(TEXTS[4])) {
					
					org.bouncycastle.mail.smime.cb signedData = null;

					if (settings.useJca()) {

						if (settings.getProvider()!= null)
							signedData = new org.bouncycastle.mail.smime.cb(
									(new sab()).a(settings.getProvider()).a(), mp);
						else
							signedData = new org.bouncycastle.mail.smime.cb(new sab().a(), mp);

					} else {

						signedData = new org.bouncycastle.mail.smime.cb(new fg(), mp);

					}
					
					// verify all the signatures if that option setting was enabled
					if (settings.shouldVerifySignatures()) {
						boolean sigVerified = verifySignatures(signedData);
						if(!sigVerified) throw new CryptoVaultException(ErrorMessages.signatureNotVerified());
					}
					
				}
				

				// get the content part
				org.bouncycastle.mail.smime.rb contentSource = new org.bouncycastle.mail.smime.rb(mp);
		        DataHandler dataHandler = contentSource.b().getDataHandler();
		        
		        // write the contents to the output stream
		        dataHandler.writeTo(this.output);

		        // all is well
				logger.debug(TEXTS[11]);
		        
			} else {
				throw new CryptoVaultException(ErrorMessages.notMultipart()); 
			}

			
		} catch (CryptoVaultException ce) {
			
			owner.reportError(ce);
			
		} catch (MessagingException e) {
			
			owner.reportError(new CryptoVaultException(e, ErrorMessages.messageError()));
			
		} catch (IOException e) {
			
			owner.reportError(new CryptoVaultException(e, ErrorMessages.ioError()));
			
		} catch (y1 e) {
			
			owner.reportError(new CryptoVaultException(e, ErrorMessages.messageError()));
			
		} catch (t9 e) {
			
			owner.reportError(new CryptoVaultException(e, ErrorMessages.messageError()));

		} catch (CertificateException e) {

			owner.reportError(new CryptoVaultException(e, ErrorMessages.certificateError()));

		} catch (Exception e) {

			owner.reportError(new CryptoVaultException(e, MessageCatalog.generalError(e.getMessage())));

		} finally {
			
			// clean up the temp file first
			TempFiles.delete(tempFile, owner);
			
			// ensure that any resources "finally" get cleaned up...
			StreamUtils.closeQuietly((Closeable) input);
			StreamUtils.closeQuietly(output);

		}
		
	}

	
	private final boolean verifySignatures(final org.bouncycastle.mail.smime.cb signedData) 
			throws y1, t9, CertificateException {
		
		int index = 1;
		boolean signatureValid = false;
		String info = "";
		
		for (Iterator iter = signedData.g().a().iterator(); iter.hasNext();) {
 
			lcb signer = (lcb) iter.next();
			
			if (settings.useJca()) {
				
				// Validate the signature with the key record's X.509 certificate
				X509Certificate cert = ((CertificateWrapper) this.keyStore).getCertificate();

				if (settings.getProvider() == null)
					signatureValid = signer.b((new dbb()).a(cert));
				else
					signatureValid = signer.b(new dbb().a(settings.getProvider()).a(cert));
				
			} else {
				
				// certificate is "wrapped" as a holder
				cn cert = ((CryptoCertificate)keyStore).getCertificate();
				
				signatureValid = signer.b((new k5 (new k7(), new td(), new gp(), new fg()))
						.a(cert));
				
			}

			info = info + TEXTS[1] + index + TEXTS[2] + signer.h().c() +
					TEXTS[3] + Integer.toHexString(signer.h().b().intValue());
			
			index++;
		}

		if (!signatureValid) logger.debug(TEXTS[0] + info);

		return signatureValid;
	}

}

package co.ralravik.cryptovault;

import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedParser;
import org.bouncycastle.mail.smime.util.SharedFileInputStream;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Reads a multipart MIME message from an input stream, optionally verifies
 *  its signatures, and writes the extracted content to an output stream.
 */
final class MimeDecryptor extends StreamTask {
	
	// text constants are stored masked and unmasked when the class loads
	private static final String[] TEXTS = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("\034P\bu`\001D\026u&\002L\003ol\025"), decode("_Q\tq"),
		decode("\002H\rll"), decode(""), decode(""), decode("")
	};

	private final static Logger logger = LogManager.getLogger(decode(""));

	
	private final CryptoConfig settings;
	private final KeyRecord sender;
	
	 
	/**
	 * Construct the decryptor.
	 * 
	 * @param settings  The settings for this instance.
	 * @param owner   The factory passed to the base task.
	 * @param inStream  The input stream where the message should
	 *  be read.
	 * @param outStream  The output stream where the extracted content will be
	 *  written.
	 * @param sender The key record that supplies the certificate used to
	 *  verify signatures.
	 */
	MimeDecryptor(final CryptoConfig settings, CipherFactory owner, InputStream inStream,
			OutputStream outStream, KeyRecord sender) {
		
		super(owner, inStream, outStream);
		
		this.settings = settings;

		// keep the key record that supplies the verification certificates
		this.sender = sender;
		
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
		SharedFileInputStream tempInStream = null;
		
		try {
			
			logger.debug(TEXTS[10]);
			
			// Set up a buffered input stream
			BufferedInputStream bufferedInStream = new BufferedInputStream(input, 65536);
			
			Session session = Session.getDefaultInstance(System.getProperties(), null);
			MimeMessage message = null;
			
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
				tempInStream = new SharedFileInputStream(tempFile);
				message = new MimeMessage(session, tempInStream);
				
			} else {
			
				// Read the message directly from the input stream
				message = new MimeMessage(session, bufferedInStream);
				
			}

			
			// shut down the buffered stream immediately
			bufferedInStream.close();
			
			

			Object content = message.getContent();

			logger.debug(TEXTS[9] 
							+ content.getClass().getName());
			
			if (content instanceof MimeMultipart) {

				MimeMultipart multipart = (MimeMultipart) content;
							
				// signatures are only handled for these MIME types
				if (message.isMimeType(TEXTS[6]) || message.isMimeType(TEXTS[4])) {
					
					SMIMESignedParser signedData = null;

					if (settings.isJceEnabled()) {

						if (settings.getJceProviderName()!= null)
							signedData = new SMIMESignedParser(
									(new JcaDigestCalculatorProviderBuilder()).setProvider(settings.getJceProviderName()).build(), multipart);
						else
							signedData = new SMIMESignedParser(new JcaDigestCalculatorProviderBuilder().build(), multipart);

					} else {

						signedData = new SMIMESignedParser(new BcDigestCalculatorProvider(), multipart);

					}
					
					// verify all the signatures if that option setting was enabled
					if (settings.shouldVerifySignatures()) {
						boolean sigVerified = verifySignatures(signedData);
						if(!sigVerified) throw new CryptoVaultException(ErrorMessages.signatureNotVerified());
					}
					
				}
				

				// get the content part
				SMIMESigned contentSource = new SMIMESigned(multipart);
		        DataHandler dataHandler = contentSource.getContent().getDataHandler();
		        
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
			
		} catch (OperatorCreationException e) {
			
			owner.reportError(new CryptoVaultException(e, ErrorMessages.messageError()));
			
		} catch (CMSException e) {
			
			owner.reportError(new CryptoVaultException(e, ErrorMessages.messageError()));

		} catch (CertificateException e) {

			owner.reportError(new CryptoVaultException(e, ErrorMessages.certificateError()));

		} catch (Exception e) {

			owner.reportError(new CryptoVaultException(e, MessageCatalog.generalError(e.getMessage())));

		} finally {
			
			// clean up the temp file first, once the streams the message read it through are closed
			if (tempInStream != null) StreamUtils.closeQuietly(tempInStream::dispose);
			TempFiles.delete(tempFile, owner);
			
			// ensure that any resources "finally" get cleaned up...
			StreamUtils.closeQuietly(input);
			StreamUtils.closeQuietly(output);

		}
		
	}

	
	private final boolean verifySignatures(final SMIMESignedParser signedData) 
			throws OperatorCreationException, CMSException, CertificateException {
		
		int index = 1;
		boolean signatureValid = false;
		String info = "";
		
		for (Iterator<SignerInformation> iter = signedData.getSignerInfos().getSigners().iterator(); iter.hasNext();) {
 
			SignerInformation signer = iter.next();
			
			if (settings.isJceEnabled()) {
				
				// Validate the signature with the key record's X.509 certificate
				X509Certificate cert = ((CertificateWrapper) this.sender).getCertificate();

				if (settings.getJceProviderName() == null)
					signatureValid = signer.verify((new JcaSimpleSignerInfoVerifierBuilder()).build(cert));
				else
					signatureValid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(settings.getJceProviderName()).build(cert));
				
			} else {
				
				// certificate is "wrapped" as a holder
				X509CertificateHolder cert = ((CryptoCertificate)sender).getCertificate();
				
				signatureValid = signer.verify((new BcRSASignerInfoVerifierBuilder (new DefaultCMSSignatureAlgorithmNameGenerator(), new DefaultSignatureAlgorithmIdentifierFinder(), new DefaultDigestAlgorithmIdentifierFinder(), new BcDigestCalculatorProvider()))
						.build(cert));
				
			}

			info = info + TEXTS[1] + index + TEXTS[2] + signer.getSID().getIssuer() +
					TEXTS[3] + Integer.toHexString(signer.getSID().getSerialNumber().intValue());
			
			index++;

			// every signer must verify, so the first failure decides
			if (!signatureValid) break;
		}

		if (!signatureValid) logger.debug(TEXTS[0] + info);

		return signatureValid;
	}

}

/*
 * Copies an input stream to an output stream unchanged while feeding every chunk into a PGP
 * signature generator, so the generator hashes exactly the bytes that were written. The
 * constructor fully builds and initialises the generator before run can use it. After run, callers
 * take the generator from getEngine to finish the signature. Failures in run go to the owner
 * instead of being thrown.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;

final class CipherStreamWorker extends StreamTask
{
	private final PGPSignatureGenerator engine;

	CipherStreamWorker(final CryptoConfig config, final CipherFactory factory, final InputStream in, final OutputStream out, final PGPPrivateKey privateKey, final PGPPublicKey publicKey) throws CryptoVaultException
	{
		super(factory, in, out);
		// The signer uses the public key's algorithm, so the private key passed to init must be of
		// the same algorithm.
		this.engine = new PGPSignatureGenerator(this.createSignerBuilder(config, publicKey));
		try
		{
			// BINARY_DOCUMENT signs the bytes as they are, with no line-ending canonicalisation.
			this.engine.init(PGPSignature.BINARY_DOCUMENT, privateKey);
		}
		catch (PGPException e)
		{
			throw new CryptoVaultException(e, ErrorMessages.engineInitFailed());
		}
		Iterator<String> userIds = publicKey.getUserIDs();
		// Only the first user ID is recorded. It goes into the hashed subpackets, so the signature
		// covers it. A key with no user IDs gets no subpacket.
		if (userIds.hasNext())
		{
			PGPSignatureSubpacketGenerator subpackets = new PGPSignatureSubpacketGenerator();
			subpackets.addSignerUserID(false, userIds.next());
        	this.engine.setHashedSubpackets(subpackets.generate());
		}
	}

	private final PGPContentSignerBuilder createSignerBuilder(final CryptoConfig config, final PGPPublicKey publicKey)
	{
		PGPContentSignerBuilder builder = null;
		
		// Both branches hash with SHA-512. The JCE branch uses the configured provider when one is
		// named and the default lookup otherwise.
		if (config.isJceEnabled())
		{
			final JcaPGPContentSignerBuilder jcaBuilder = new JcaPGPContentSignerBuilder(publicKey.getAlgorithm(), HashAlgorithmTags.SHA512);
			builder = jcaBuilder;
			if (config.getJceProviderName() != null)
			{
				builder = jcaBuilder.setProvider(config.getJceProviderName());
			}
		}
		else
		{
			builder = new BcPGPContentSignerBuilder(publicKey.getAlgorithm(), HashAlgorithmTags.SHA512);
		}
		
		return builder;
	}

	/**
	 * The `engine` property.
	 *
	 * @return the field value.
	 */
	
	public final PGPSignatureGenerator getEngine()
	{
		return this.engine;
	}

	@Override
	public final void run()
	{
		try
		{
			final int bufferSize = 65536;
		    final BufferedInputStream bIn = new BufferedInputStream(this.input, bufferSize);
		    int bytesRead;
		    final byte[] buffer = new byte[bufferSize];

			// The loop ends when read returns -1. Each chunk is hashed before it is written, so
			// the signature matches the output byte for byte.
			while ((bytesRead = bIn.read(buffer, 0, buffer.length)) >= 0)
			{
				this.engine.update(buffer, 0, bytesRead);
				this.output.write(buffer, 0, bytesRead);
				// Flushing after every chunk passes data downstream as soon as it is read.
				this.output.flush();
			}
			
			bIn.close();
		}
		catch (IOException e)
		{
			// run declares no checked exceptions, so failures are wrapped and handed to the owner.
			this.owner.reportError(new CryptoVaultException(e, ErrorMessages.streamIoFailed()));
		}
		catch (Exception e)
		{
			this.owner.reportError(new CryptoVaultException(e, MessageCatalog.generalError(e.getMessage())));
		}
		finally
		{
			// Both streams are closed even after a failure, so a downstream reader still sees the
			// end of the stream.
			StreamUtils.closeQuietly(this.input);
			StreamUtils.closeQuietly(this.output);
		}
	}

}

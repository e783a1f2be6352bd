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

	CipherStreamWorker(final CryptoConfig config, final CipherFactory factory, final InputStream in, final OutputStream out, final PGPPrivateKey keyParam, final PGPPublicKey spec) throws CryptoVaultException
	{
		super(factory, in, out);
		this.engine = new PGPSignatureGenerator(this.createEngine(config, spec));
		try
		{
			this.engine.init(PGPSignature.BINARY_DOCUMENT, keyParam);
		}
		catch (PGPException e)
		{
			throw new CryptoVaultException(e, ErrorMessages.engineInitFailed());
		}
		Iterator<String> keys = spec.getUserIDs();
		if (keys.hasNext())
		{
			PGPSignatureSubpacketGenerator ciphersParam = new PGPSignatureSubpacketGenerator();
			ciphersParam.addSignerUserID(false, keys.next());
        	this.engine.setHashedSubpackets(ciphersParam.generate());
		}
	}

	private final PGPContentSignerBuilder createEngine(final CryptoConfig config, final PGPPublicKey spec)
	{
		PGPContentSignerBuilder cipherMode = null;
		
		if (config.isJceEnabled())
		{
			final JcaPGPContentSignerBuilder mode = new JcaPGPContentSignerBuilder(spec.getAlgorithm(), HashAlgorithmTags.SHA512);
			cipherMode = mode;
			if (config.getJceProviderName() != null)
			{
				cipherMode = mode.setProvider(config.getJceProviderName());
			}
		}
		else
		{
			cipherMode = new BcPGPContentSignerBuilder(spec.getAlgorithm(), HashAlgorithmTags.SHA512);
		}
		
		return cipherMode;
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

			while ((bytesRead = bIn.read(buffer, 0, buffer.length)) >= 0)
			{
				this.engine.update(buffer, 0, bytesRead);
				this.output.write(buffer, 0, bytesRead);
				this.output.flush();
			}
			
			bIn.close();
		}
		catch (IOException e)
		{
			this.owner.reportError(new CryptoVaultException(e, ErrorMessages.streamIoFailed()));
		}
		catch (Exception e)
		{
			this.owner.reportError(new CryptoVaultException(e, MessageCatalog.generalError(e.getMessage())));
		}
		finally
		{
			StreamUtils.closeQuietly(this.input);
			StreamUtils.closeQuietly(this.output);
		}
	}

}

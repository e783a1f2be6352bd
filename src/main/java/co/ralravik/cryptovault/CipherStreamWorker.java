package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.StreamUtils;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.bouncycastle.abb;
import org.bouncycastle.cu;
import org.bouncycastle.jr;
import org.bouncycastle.lo;
import org.bouncycastle.lz;
import org.bouncycastle.teb;
import org.bouncycastle.x6;
import org.bouncycastle.xbb;

final class CipherStreamWorker extends StreamTask
{
	private final teb engine;

	CipherStreamWorker(final CryptoConfig config, final CipherFactory factory, final InputStream in, final OutputStream out, final jr keyParam, final abb spec) throws CryptoVaultException
	{
		super(factory, in, out);
		this.engine = new teb(this.createEngine(config, spec));
		try
		{
			this.engine.a(0, keyParam);
		}
		catch (lo e)
		{
			throw new CryptoVaultException(e, ErrorMessages.engineInitFailed());
		}
		Iterator<?> keys = spec.c();
		if (keys.hasNext())
		{
			lz ciphersParam = new lz();
			ciphersParam.c(false, (String)keys.next());
        	this.engine.a(ciphersParam.a());
		}
	}

	private final x6 createEngine(final CryptoConfig config, final abb spec)
	{
		x6 cipherMode = null;
		
		if (config.isModeEnabled())
		{
			final cu mode = new cu(spec.t(), 10);
			cipherMode = mode;
			if (config.getModeOption() != null)
			{
				cipherMode = mode.a(config.getModeOption());
			}
		}
		else
		{
			cipherMode = new xbb(spec.t(), 10);
		}
		
		return cipherMode;
	}

	/**
	 * The `engine` property.
	 *
	 * @return the field value.
	 */
	
	public final teb getEngine()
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
				this.engine.b(buffer, 0, bytesRead);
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
			this.owner.reportError(new CryptoVaultException(e, MessageCatalog.unexpectedError(e.getMessage())));
		}
		finally
		{
			StreamUtils.closeQuietly((Closeable) this.input);
			StreamUtils.closeQuietly(this.output);
		}
	}

}

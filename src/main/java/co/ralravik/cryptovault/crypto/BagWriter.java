package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.IOException;

import org.bouncycastle.lr;
import org.bouncycastle.zdb;

	class BagWriter extends BagMatcher
	{
		final VaultKeyStore owner;
		final char[] password;


		BagWriter(VaultKeyStore instance, Object[] _arguments, char ... _password)
		{
			super(_arguments);

			this.owner = instance;
			this.password = _password;
		}

		@Override
		Object match(Object ... parameters) throws CryptoVaultException
		{
			lr writer = (lr)this.arguments[0];
			zdb certBag = (zdb)parameters[0];
			try
			{
				writer.a(VaultKeyStore.protectionFor(this.owner, this.password), certBag);
			}
			catch(IOException e)
			{
				throw new CryptoVaultException(e, ErrorMessages.bagWriteError());
			}
			return null;
		}
	}

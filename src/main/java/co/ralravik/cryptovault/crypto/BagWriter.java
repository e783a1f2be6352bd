/*
 * Adds each safe bag it is given to a PKCS#12 builder as encrypted data. The builder is the first
 * constructor argument, and the encryptor comes from VaultKeyStore.protectionFor using the owner
 * and the password given at construction.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.IOException;

import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;

	class BagWriter extends BagMatcher
	{
		final VaultKeyStore owner;
		final char[] password;


		BagWriter(VaultKeyStore owner, Object[] arguments, char ... password)
		{
			super(arguments);

			this.owner = owner;
			this.password = password;
		}

		@Override
		Object match(Object ... parameters) throws CryptoVaultException
		{
			PKCS12PfxPduBuilder writer = (PKCS12PfxPduBuilder)this.arguments[0];
			PKCS12SafeBag certBag = (PKCS12SafeBag)parameters[0];
			try
			{
				// An IOException from the builder is rethrown as CryptoVaultException with the bag
				// write message; otherwise match returns null.
				writer.addEncryptedData(VaultKeyStore.protectionFor(this.owner, this.password), certBag);
			}
			catch(IOException e)
			{
				throw new CryptoVaultException(e, ErrorMessages.bagWriteError());
			}
			return null;
		}
	}

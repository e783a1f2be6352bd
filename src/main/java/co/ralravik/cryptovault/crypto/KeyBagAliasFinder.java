/*
 * Reports the alias of a PKCS#8 shrouded key bag, falling back to fallbackAliasOf when aliasOf
 * gives null; any other bag type yields null.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12SafeBag;

	class KeyBagAliasFinder extends BagMatcher
	{
		final VaultKeyStore owner;


		/**
		 * Unlike the other matchers, this one takes its arguments as varargs; they are stored, but
		 * match does not read them.
		 */
		KeyBagAliasFinder(VaultKeyStore owner, Object ... arguments)
		{
			super(arguments);

			this.owner = owner;
		}


		@Override
		Object match(Object ... parameters) throws CryptoVaultException
		{
			PKCS12SafeBag bag = (PKCS12SafeBag)parameters[0];
			if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag))
			{
				String bagAlias = VaultKeyStore.aliasOf(this.owner, bag);
				if (bagAlias == null) return VaultKeyStore.fallbackAliasOf(this.owner, bag);
				return bagAlias;
			}
			return null;
		}
	}

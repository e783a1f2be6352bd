/*
 * Finds the shrouded private key bag stored under a given alias and returns the bag itself, or
 * null for any other bag or alias.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;

import java.util.Objects;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12SafeBag;

	class KeyBagAliasMatcher extends BagMatcher
	{
		final VaultKeyStore owner;
		final String alias;


		KeyBagAliasMatcher(VaultKeyStore owner, Object[] arguments, String alias)
		{
			super(arguments);

			this.owner = owner;
			this.alias = alias;
		}


		@Override
		Object match(Object ... parameters) throws CryptoVaultException
		{
			PKCS12SafeBag bag = (PKCS12SafeBag)parameters[0];
			if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag))
			{
				String bagAlias = VaultKeyStore.aliasOf(this.owner, bag);
				if (Objects.isNull(bagAlias)) bagAlias = VaultKeyStore.fallbackAliasOf(this.owner, bag);
				// The null check covers the case where both aliasOf and fallbackAliasOf give null.
				// A null alias field never matches, since equals is called on bagAlias.
				if (Objects.nonNull(bagAlias) && bagAlias.equals(alias)) return bag;
			}

			return null;
		}
	}

/*
 * Finds the certificate bag whose alias equals a given name and returns that bag, or null for a
 * different alias or any non-certificate bag.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;

import java.util.Objects;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12SafeBag;

	class CertAliasMatcher extends BagMatcher
	{
		final VaultKeyStore owner;
		final String alias;


		CertAliasMatcher(VaultKeyStore owner, Object[] arguments, String alias)
		{
			super(arguments);

			this.owner = owner;
			this.alias = alias;
		}


		@Override
		public Object match(Object... parameters) throws CryptoVaultException
		{
			PKCS12SafeBag bag = (PKCS12SafeBag)parameters[0];
			if (bag.getType().equals(PKCSObjectIdentifiers.certBag))
			{
				String bagAlias = VaultKeyStore.aliasOf(this.owner, bag);
				// When aliasOf yields null, fallbackAliasOf supplies the name to compare. The
				// alias field must be non-null, since equals is called on it.
				if (Objects.isNull(bagAlias)) bagAlias = VaultKeyStore.fallbackAliasOf(this.owner, bag);
				if (this.alias.equals(bagAlias)) return bag;
			}

			return null;
		}
	}

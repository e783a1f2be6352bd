/*
 * Gathers into a caller-supplied Vector the alias of every certificate bag passed to match, and
 * skips other bag types. The Vector is filled in place, and match always returns null.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;

import java.util.Vector;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS12SafeBag;

	class CertAliasCollector extends BagMatcher
	{
		final VaultKeyStore owner;
		final Vector aliases;


		CertAliasCollector(VaultKeyStore owner, Object[] arguments, Vector aliases)
		{
			super(arguments);

			this.owner = owner;
			this.aliases = aliases;
		}


		@Override
		Object match(Object ... parameters) throws CryptoVaultException
		{
			PKCS12SafeBag bag = (PKCS12SafeBag)parameters[0];

			if (bag.getType().equals(PKCSObjectIdentifiers.certBag))
			{
				// No fallback alias is used here, so whatever aliasOf returns, null included, is
				// appended.
				String bagAlias = VaultKeyStore.aliasOf(this.owner, bag);
				this.aliases.addElement(bagAlias);
			}

			return null;
		}
	}

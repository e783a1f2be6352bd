package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.cn;
import org.bouncycastle.zdb;

	class CertSubjectFinder extends BagMatcher
	{
		final VaultKeyStore owner;
		final String subjectName;


		CertSubjectFinder(VaultKeyStore instance, Object[] _arguments, String _subjectName)
		{
			super(_arguments);

			this.owner = instance;
			this.subjectName = _subjectName;
		}


		@Override
		Object match(Object ... parameters) throws CryptoVaultException
		{
			zdb bag = (zdb)parameters[0];
			if(bag.d().equals(PKCSObjectIdentifiers.certBag))
			{
				cn certificate = (cn)bag.a();
				String bagAlias = VaultKeyStore.aliasOf(this.owner, bag);
				if(RFC4519Style.INSTANCE.toString(certificate.c()).equals(this.subjectName)) return bagAlias;
			}
			return null;
		}
	}

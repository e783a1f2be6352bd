package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.cn;
import org.bouncycastle.zdb;

	class CertSubjectMatcher extends BagMatcher
	{
		final VaultKeyStore owner;
		final String subjectName;


		CertSubjectMatcher(VaultKeyStore instance, Object[] _arguments, String _subjectName)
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
				String subject = RFC4519Style.INSTANCE.toString(certificate.c());
				if(subject.equals(this.subjectName)) return new CryptoCertificate(certificate);
			}
			return null;
		}
	}

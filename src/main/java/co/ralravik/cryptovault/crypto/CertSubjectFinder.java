/*
 * Maps a certificate subject to its alias: for a certificate bag whose subject matches
 * subjectName, match returns that bag's alias, and otherwise null.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS12SafeBag;

	class CertSubjectFinder extends BagMatcher
	{
		final VaultKeyStore owner;
		final String subjectName;


		CertSubjectFinder(VaultKeyStore owner, Object[] arguments, String subjectName)
		{
			super(arguments);

			this.owner = owner;
			this.subjectName = subjectName;
		}


		@Override
		Object match(Object ... parameters) throws CryptoVaultException
		{
			PKCS12SafeBag bag = (PKCS12SafeBag)parameters[0];
			if(bag.getType().equals(PKCSObjectIdentifiers.certBag))
			{
				X509CertificateHolder certificate = (X509CertificateHolder)bag.getBagValue();
				String bagAlias = VaultKeyStore.aliasOf(this.owner, bag);
				// The subject is rendered as a string in the RFC 4519 style and compared exactly,
				// so attribute order, spacing and case must match subjectName. The alias comes
				// from aliasOf with no fallback, so a matching bag can still return null.
				if(RFC4519Style.INSTANCE.toString(certificate.getSubject()).equals(this.subjectName)) return bagAlias;
			}
			return null;
		}
	}

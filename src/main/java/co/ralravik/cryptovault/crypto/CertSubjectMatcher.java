/*
 * Looks up a certificate by subject and returns it wrapped in a CryptoCertificate, not as a bag or
 * alias. Non-certificate bags and other subjects give null.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.pkcs.PKCS12SafeBag;

	class CertSubjectMatcher extends BagMatcher
	{
		final VaultKeyStore owner;
		final String subjectName;


		CertSubjectMatcher(VaultKeyStore owner, Object[] arguments, String subjectName)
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
				// This is an exact string comparison of the RFC 4519 rendering, so a subject
				// written with a different attribute order or spacing does not match.
				String subject = RFC4519Style.INSTANCE.toString(certificate.getSubject());
				if(subject.equals(this.subjectName)) return new CryptoCertificate(certificate);
			}
			return null;
		}
	}

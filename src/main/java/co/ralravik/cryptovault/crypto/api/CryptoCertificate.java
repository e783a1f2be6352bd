/*
 * Wraps one X.509 certificate holder behind the KeyRecord interface and maps each record accessor
 * onto a certificate field. The serial number becomes the name, the issuer and subject in RFC 4519
 * style become type and alias, the DER encoding becomes the data, and a SHA-1 hex digest of that
 * encoding becomes the password. The public-key algorithm name from getOwner drives isLocked and
 * isValid. Those two checks in turn choose the signature verifier in copyFrom and the key-size
 * rule in getVersion. Constant strings are held masked and are unmasked once when the class loads.
 */
package co.ralravik.cryptovault.crypto.api;

import org.bouncycastle.operator.bc.BcECContentVerifierProviderBuilder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.CodecUtils;
import co.ralravik.cryptovault.util.messages.CertificateMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;

public final class CryptoCertificate
    implements KeyRecord
{

    /**
     * Unmasked by decode during static initialisation. Indexes 0 and 2 are compared with getOwner,
     * index 1 is the extension OID read by isExpired and isActive, and indexes 3 and 4 are
     * assertion messages.
     */
    private static final String[] STRINGS = {
        decode(" 5"),
        decode("WX{\024=\\X\177\017"),
        decode("7%\017"),
        decode(""),
        decode("")
    };

    /**
     * Only the constructor assigns this, so every accessor reads the same holder.
     */
    private X509CertificateHolder certificate;

    public CryptoCertificate(X509CertificateHolder certificate)
    {
        // The check runs only when assertions are enabled; otherwise a null holder is stored and
        // the first accessor call fails on it.
        assert null != certificate : STRINGS[4];

        this.certificate = certificate;
    }

    // Embedded strings are XOR-masked with a five-value rolling key.
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int key;

            // The key repeats every five positions, so character 7 is masked with the same key as
            // character 2.
            switch (i % 5)
            {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 15;
                    break;
            }

            // XOR undoes itself, so running the same key sequence over a masked string restores
            // its text.
            chars[i] = (char) (chars[i] ^ key);
        }

        // Interning lets equal unmasked constants share one String instance.
        return new String(chars).intern();
    }

    @Override
    public final String getName()
    {
        // The serial number is a BigInteger, so the name is its decimal form.
        return certificate.getSerialNumber().toString();
    }

    @Override
    public final String getType()
    {
        return RFC4519Style.INSTANCE.toString(certificate.getIssuer());
    }

    @Override
    public final byte[] getData() throws CryptoVaultException
    {
        try
        {
            // IOException is rewrapped so callers only ever handle CryptoVaultException.
            return certificate.getEncoded();
        }
        catch (IOException ex)
        {
            throw new CryptoVaultException(
                ex, ErrorMessages.encodingError()
            );
        }
    }

    @Override
    public final String getOwner()
    {
        SubjectPublicKeyInfo pkInfo =
            certificate.getSubjectPublicKeyInfo();
        AlgorithmIdentifier algTypeId =
            pkInfo.getAlgorithm();
        ASN1ObjectIdentifier algOid =
            algTypeId.getAlgorithm();

        // Walks from SubjectPublicKeyInfo to the algorithm OID and maps its dotted form to a name.
        // isLocked, isValid and the unsupported-algorithm errors all depend on this result.
        return AlgorithmNames.nameForOid(
            algOid.getId());
    }


    @Override
    public final boolean isLocked()
    {
        // The comparison ignores case; copyFrom and getVersion treat a true result as an RSA key.
        return getOwner().equalsIgnoreCase(
            STRINGS[2]);
    }

    @Override
    public final boolean isValid()
    {
        // A true result sends copyFrom to the EC verifier and getVersion to the EC field size.
        return getOwner().equalsIgnoreCase(
            STRINGS[0]);
    }
        
    @Override
    public final void lock() throws CryptoVaultException
    {
        Date now = new Date();
        Date notBefore = certificate.getNotBefore();
        Date notAfter = certificate.getNotAfter();

        // The comparisons are strict, so instants exactly equal to notBefore or notAfter pass.
        // Nothing is changed here; the method only throws when the current time lies outside the
        // period.
        if (now.after(notAfter) || now.before(notBefore))
        {
            throw new CryptoVaultException(
                CertificateMessages.outsideValidityPeriod(
                    getAlias(), notBefore, notAfter
                )
            );
        }
    }

    @Override
    public final SubjectKeyInfoWrapper getPublicInfo()
    {
        SubjectPublicKeyInfo info = certificate.getSubjectPublicKeyInfo();
        return new SubjectKeyInfoWrapper(info);
    }

    @Override
    public final String getAlias()
    {
        // Also used by toString and inside the validity-period error message.
        return RFC4519Style.INSTANCE.toString(certificate.getSubject());
    }

    @Override
    public final String getPassword() throws CryptoVaultException
    {
        byte[] content = null;

        try
        {
            content = certificate.getEncoded();
        }
        catch (IOException e)
        {
            throw new CryptoVaultException(e, ErrorMessages.processingError());
        }

        // SHA-1 runs over the whole DER encoding and always yields a 20-byte digest, whatever the
        // certificate size.
        Digest digest = new SHA1Digest();

        digest.update(content, 0, content.length);

        byte[] hash = new byte[digest.getDigestSize()];
        // doFinal writes the digest into hash and resets the digest object.
        digest.doFinal(hash, 0);

        return CodecUtils.toHex(hash);
    }

    @Override
    public final Date getCreationDate()
    {
        return certificate.getNotBefore();
    }

    public final X509CertificateHolder getCertificate()
    {
        return certificate;
    }
    
    @Override
    public final void copyFrom( final KeyRecord other ) throws CryptoVaultException {
    	try {
    		assert other != null : STRINGS[3];
    		
        	// Any KeyRecord that is not a CryptoCertificate makes this cast throw
        	// ClassCastException, which none of the catch clauses below handle.
        	final CryptoCertificate otherCertificate = (CryptoCertificate) other;
        	// Re-parses the other record's encoding into a fresh holder, used only to build the
        	// verifier.
        	final X509CertificateHolder cert = new X509CertificateHolder( otherCertificate.getData() );
        	
        	ContentVerifierProvider provider;
        	
			// The verifier type follows the other record's key algorithm, and a key that matches
			// neither check is rejected.
			if ( other.isLocked() ) {
				provider = new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder())
				.build(cert);
			} else if ( other.isValid() ) {
				
				provider = new BcECContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder())
				.build(cert);
			} else {
				throw new CryptoVaultException(
						ErrorMessages.unsupportedAlgorithm(getOwner())
					);
			}
        	
        	// Checks that this certificate's signature verifies under the public key in the other
        	// certificate. A false result and a CertException both end as invalid-signature
        	// errors.
        	if (!certificate.isSignatureValid(provider)) {
				throw new CryptoVaultException(
					CertificateMessages.invalidSignature()
				);
			}
        } catch (OperatorCreationException e) {
        	// Raised when the verifier provider cannot be built from the other certificate.
        	throw new CryptoVaultException(e, ErrorMessages.encodingError());
        } catch (CertException e) {
        	throw new CryptoVaultException(e, CertificateMessages.invalidSignature());
        } catch (IOException e) {
        	throw new CryptoVaultException(e, ErrorMessages.processingError());
        }
    }
    
    @Override
    public String toString() {
    	return getAlias();
    }

	@Override
	public Date getExpiryDate() {
		return certificate.getNotAfter();
	}

	@Override
	public int getVersion() throws CryptoVaultException {
		// RSA strength is the modulus bit length, for example 2048 for a 2048-bit modulus.
		if (isLocked()) {
			RSAPublicKey rsaKey;

			try {
				rsaKey = RSAPublicKey.getInstance(
					certificate.getSubjectPublicKeyInfo().parsePublicKey()
				);
			} catch (IOException e) {
				throw new CryptoVaultException(e, ErrorMessages.processingError());
			}

			return rsaKey.getModulus().bitLength();
		} else if (isValid()) {

			try {
				ECPublicKeyParameters ecKey =
					(ECPublicKeyParameters)PublicKeyFactory.createKey(
							certificate.getSubjectPublicKeyInfo());

				// EC strength is the curve's field size, for example 256 for a curve over a
				// 256-bit prime field.
				return ecKey.getParameters().getCurve().getFieldSize();
			} catch (IOException e) {
				throw new CryptoVaultException(e, ErrorMessages.processingError());
			}
		} else {
			throw new CryptoVaultException(
				ErrorMessages.unsupportedAlgorithm(getOwner())
			);
		}
	}

	// A missing or non-critical extension allows the use; otherwise bit 7 of the first flag byte decides.
	@Override
	public boolean isExpired() {
		Extension ext = certificate.getExtension(new ASN1ObjectIdentifier(STRINGS[1]));

		// The byte is sign-extended before the shift, but the mask keeps only the top bit: 0x80
		// gives 1 and 0x7F gives 0.
		return null == ext || !ext.isCritical() ||
				1 == ((ext.getExtnValue().getOctets()[3] >>> 7) & 1);
	}

	// A missing or non-critical extension allows the use; otherwise bit 4 of the first flag byte decides.
	@Override
	public boolean isActive() {
		Extension ext = certificate.getExtension(new ASN1ObjectIdentifier(STRINGS[1]));

		// After the shift and mask, 0x10 gives 1 and 0x08 gives 0.
		return null == ext || !ext.isCritical() ||
				1 == ((ext.getExtnValue().getOctets()[3] >>> 4) & 1);
	}

}

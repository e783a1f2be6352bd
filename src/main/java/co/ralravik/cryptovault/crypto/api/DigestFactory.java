package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.CryptoMessages;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Factory for building {@link Transform digests} built upon either 
 * BouncyCastle or JDK providers.
 * 
 * @see Transform
 */
public final class DigestFactory {

	public static final String sha1Name = "SHA-1";
	public static final String sha256Name = "SHA-256";

	private DigestFactory() {}

	/**
	 * Creates a digest based on the supplied algorithm name and the explicitly
	 * provided configuration.
	 * 
	 * If the provided {@link CryptoConfig config} has JCE enabled, the digest
	 * specified in {@code algoName} will be retrieved by name using the
	 * {@link MessageDigest MessageDigest} class, from the configured provider
	 * when one is set. Otherwise a BouncyCastle digest is built.
	 * 
	 * @param config the crypto configuration
	 * @param algoName the digest algorithm name
	 * @return digest for the supplied algorithm name
	 * @throws CryptoVaultException if the algorithm or the provider is not available
	 */
	public static final Transform create(CryptoConfig config, String algoName) throws CryptoVaultException {
		MessageDigest digest;
		try {
			if(!config.isJceEnabled())
				return createByName(algoName);
			String jceProviderName = config.getJceProviderName();
			if(jceProviderName != null)
				digest = MessageDigest.getInstance(algoName, config.getJceProviderName()); 
			else
				digest = MessageDigest.getInstance(algoName);
			return new MessageDigestWrapper(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoVaultException(e, ErrorMessages.unsupportedAlgorithm(algoName));
		} catch (NoSuchProviderException e) {
			throw new CryptoVaultException(e, CryptoMessages.unknownProvider(config.getJceProviderName()));
		}
	}
	
	private static final Transform createByName(String algoName) throws CryptoVaultException {
		Transform digest = null;
		if(algoName.equals(sha1Name))
			digest = new BcDigestWrapper(new SHA1Digest());
		else if(algoName.equals(sha256Name))
			digest = new BcDigestWrapper(new SHA256Digest());
		if(digest != null)
			return digest;
		throw new CryptoVaultException(ErrorMessages.unsupportedAlgorithm(algoName));
	}
	

}

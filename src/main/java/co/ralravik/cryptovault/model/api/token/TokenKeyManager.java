/*
 * Bridges the token key service calls to a native library. The library name is decoded at class
 * initialization, and the constructor loads it. Each public method forwards to a private native
 * method and rewraps any exception as a CryptoVaultException. One shared instance is created
 * lazily by getInstance. The static attemptCount is shared state: setPinProperty may raise it, and
 * createKeystoreFromParts checks it while joining parts.
 */
package co.ralravik.cryptovault.model.api.token;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.TokenErrorMessages;

/*
 * TokenKeyManager implements {@link TokenKeyService}
 */
public class TokenKeyManager implements TokenKeyService {

	/**
	 * Name passed to System.loadLibrary by the constructor; it is set once in the static block.
	 */
	private static final String libraryName;
	private static TokenKeyManager instance = null;
	/**
	 * Public static counter shared by all callers, incremented in setPinProperty and read in
	 * createKeystoreFromParts.
	 */
	public static int attemptCount = 0;

	// decodes the name of the native library
	static {
		char[] temp = "/S\\!2#WD$*8UJ:#\"".toCharArray();
		for (int i = 0; i < temp.length; i++) {
			char c = temp[i];
			// The key cycles with the index, so index 7 gives 7 % 5 = 2 and is XORed with '%'.
			switch(i%5) {
			case 0:
				c^='L';
				break;
			case 1:
				c^='!';
				break;
			case 2:
				c^='%';
				break;
			case 3:
				c^='Q';
				break;
			default:
				c^='F';
			}
			temp[i] = c;
		}
		// Interning returns the pooled canonical copy of the decoded name.
		libraryName = new String(temp).intern();
		// The singleton starts unset, so the first getInstance call triggers the library load.
		instance = null;
	}

	/**
	 * If the load fails, the exception leaves getInstance before the assignment, so instance stays
	 * null and the next call retries the load.
	 */
	private TokenKeyManager() throws CryptoVaultException {
		try {
			System.loadLibrary(libraryName);
		} catch (SecurityException e) {
			throw new CryptoVaultException(e, TokenErrorMessages.libraryLoadFailed());
		} catch (UnsatisfiedLinkError e) {
			throw new CryptoVaultException(e, TokenErrorMessages.libraryLoadFailed());
		}
	}

	/**
	 * Returns the shared TokenKeyManager instance, creating it on first use.
	 * 
	 * @return {@link TokenKeyManager}
	 */
	public static TokenKeyManager getInstance() throws CryptoVaultException {
		if (null == instance) {
			instance = new TokenKeyManager();
		}
		return instance;
	}

	/**
	 * Native methods are resolved from the loaded library, so none can be called before the
	 * constructor succeeds.
	 */
	private native String[] getProviderKeys() throws Exception;

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.model.api.token.TokenKeyService#listProviderKeys()
	 */
	@Override
	public String[] listProviderKeys() throws CryptoVaultException {
		try {
			return getProviderKeys();
		} catch (Exception e) {
			throw new CryptoVaultException(e, TokenErrorMessages.withDetail(e.getMessage()));
		}
	}

	private native String getTokenKeyCertificate(final String alias) throws Exception;

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.model.api.token.TokenKeyService#fetchTokenKeyCertificate(java.lang.String)
	 */
	@Override
	public String fetchTokenKeyCertificate(final String alias) throws CryptoVaultException {
		try {
			return getTokenKeyCertificate(alias);
		} catch (Exception e) {
			// Unlike the other wrappers, this message does not carry the cause's detail text.
			throw new CryptoVaultException(e, TokenErrorMessages.fetchFailed());
		}
	}

	private native void createKeystore(final String alias, final String base64ServerCert) throws Exception;

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.model.api.token.TokenKeyService#createKeystoreFromParts(java.lang.String, java.lang.String[])
	 */
	@Override
	public void createKeystoreFromParts(final String alias, final String[] sourceKeyParts) throws CryptoVaultException {

		// Parts are joined with commas, and any comma inside a part is escaped first, so {"a,b",
		// "c"} becomes "a\,b,c".
		final String delimiter = ",";
		final String replacer = "\\,";

		try {
			StringBuffer sb = new StringBuffer();
			// An empty array skips the loop and passes an empty string; a null array or element
			// raises a NullPointerException, which the catch below wraps.
			for(int i=0;i<sourceKeyParts.length;i++) {
				// once attemptCount is set, no keystore is created from non-empty parts
				if (attemptCount != 0) {
					return;
				}
				if (i>0) {
					sb.append(delimiter);
				}
				sb.append(sourceKeyParts[i].replace(delimiter, replacer));
			}
			// Reached only if every part was appended.
			createKeystore(alias, sb.toString());
		} catch (Exception e) {
			throw new CryptoVaultException(e, TokenErrorMessages.withDetail(e.getMessage()));
		}
	}

	private native String generateCSR(final String alias) throws Exception;

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.model.api.token.TokenKeyService#generateCsr(java.lang.String)
	 */
	@Override
	public String generateCsr(final String alias) throws CryptoVaultException {
		try {
			return generateCSR(alias);
		} catch (Exception e) {
			throw new CryptoVaultException(e, TokenErrorMessages.withDetail(e.getMessage()));
		}
	}

	private native void importCertificateResponse(final String alias, final byte[] base64ServerCert) throws Exception;

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.model.api.token.TokenKeyService#importCertificate(java.lang.String, byte[])
	 */
	@Override
	public void importCertificate(final String alias, final byte[] certificateResponse) throws CryptoVaultException {
		try {
			importCertificateResponse(alias, certificateResponse);
		} catch (Exception e) {
			throw new CryptoVaultException(e, TokenErrorMessages.withDetail(e.getMessage()));
		}
	}


	private native void deleteKeystore(final String alias) throws Exception;

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.model.api.token.TokenKeyService#removeKeystore(java.lang.String)
	 */
	@Override
	public void removeKeystore(final String alias) throws CryptoVaultException {
		try {
			deleteKeystore(alias);
		} catch (Exception e) {
			throw new CryptoVaultException(e, TokenErrorMessages.withDetail(e.getMessage()));
		}
	}

	private native void setPinPropertyCA(final String alias, final char[] pin) throws Exception;

	/* (non-Javadoc)
	 * @see co.ralravik.cryptovault.model.api.token.TokenKeyService#setPinProperty(java.lang.String, char[])
	 */
	@Override
	public void setPinProperty(final String alias,final char[] pin) throws CryptoVaultException {
		try {
			setPinPropertyCA(alias, pin);
		} catch (Exception e) {
			throw new CryptoVaultException(e, TokenErrorMessages.withDetail(e.getMessage()));
		}
		// Runs only when the native call returned normally, since a failure throws from the catch
		// first.
		if (CryptoVaultException.sanityLevel != 0) {
			attemptCount +=1;
		}
	}
}

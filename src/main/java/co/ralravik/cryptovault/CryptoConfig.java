package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;

/**
 * The settings that every CryptoVault operation reads.
 */
public interface CryptoConfig extends Cloneable {

	/**
	 * @return true: JCA/JCE objects, with {@link #getJceProviderName()} when set; false: the Bouncy Castle lightweight objects.
	 */
	boolean isJceEnabled();

	/**
	 * @return the JCE provider name, or null for the default provider.
	 */
	String getJceProviderName();

	/**
	 * @return whether messages are buffered in a temporary file before they are parsed.
	 */
	boolean useTempFile();

	/**
	 * @return the folder of the temporary files, or null for the system's.
	 */
	String getTempDirectory();

	/**
	 * @return whether the signatures of a signed message are verified.
	 */
	boolean shouldVerifySignatures();

	/**
	 * @return the algorithm of the key pairs that are generated.
	 */
	String getKeyAlgorithm();

	boolean isSandboxed();
	String getServerUrl();
	boolean isAutoSync();
	boolean isLocked();
	boolean isDebug();
	String getRegion();
	void setAutoSync(boolean autoSync);
	void setVerbose(boolean verbose);
	boolean isVerbose();
	boolean isSecure();
	void setSecure(boolean secure);
	void setServerUrl(String serverUrl);
	void setMode(String mode);
	String getMode();
	void setRegion(String region);
	String getUserName();
	String getPassword();
	/**
	 * Only the user name and password setters can reject their value with CryptoVaultException.
	 */
	void setUserName(String userName) throws CryptoVaultException;
	void setPassword(String password) throws CryptoVaultException;
	void setLocked(boolean locked);
	void setDebug(boolean debug);
	void setCustomKey(boolean hasCustomKey, String customKey);
	boolean hasCustomKey();
	String getCustomKey();
	boolean isNotifications();
	void setNotifications(boolean notifications);
	boolean isOffline();
	boolean isStrict();
	void setStrict(boolean strict);
	void setOffline(boolean offline);
	void setCached(boolean cached);
	boolean isCached();
	boolean isEnabled();
	void setEnabled(boolean enabled);
	/**
	 * getPreferences returns the CipherParams view, while setPreferences takes a FormatSettings.
	 */
	CipherParams getPreferences();
	/**
	 * The session options, where CryptoOptions keeps the timestamp authority URL.
	 */
	VaultOptions getSession();
	void setAlias(String alias);
	String getAlias();
	boolean isRecovery();
	void setRecovery(boolean recovery);
	void setRetryCount(int retryCount);
	int getRetryCount();
	void setPreferences(FormatSettings preferences);
	/**
	 * getPath and setPath address the stored paths by index.
	 */
	String getPath(int index);
	void setPath(int index, String path);
	boolean isAutoRetry();
	void setAutoRetry(boolean autoRetry);
	void setPublicKey(String publicKey);
	String getPublicKey();
	String getPrivateKey();
	void setPrivateKey(String privateKey);
	String getCertificate();
	void setCertificate(String certificate);
	void setSalt(String salt);
	String getSalt();
	void setToken(String token);
	String getToken();
	void setHostName(String s);
	String getHostName();
}

package co.ralravik.cryptovault.model.api;

import co.ralravik.cryptovault.api.CryptoVaultException;

import com.j256.ormlite.support.ConnectionSource;

/**
 * The vault database and the installation secret that keys its records' HMACs.
 */
public interface ConnectionProvider {

	/**
	 * The database the model classes are stored in.
	 */
	ConnectionSource getConnectionSource() throws CryptoVaultException;

	/**
	 * @return a copy of the installation secret, which the caller wipes
	 */
	byte[] getSecret() throws CryptoVaultException;
}

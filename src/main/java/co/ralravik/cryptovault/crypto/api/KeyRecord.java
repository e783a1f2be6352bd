/*
 * Describes a stored key entry: name, type, alias and owner, creation and expiry dates, state
 * checks, and access to its public part, data, password and version. Locking, copying and reading
 * stored contents may throw CryptoVaultException, but the metadata getters and state checks
 * cannot.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;

import java.util.Date;

public interface KeyRecord {
	
	public String getName();
	public String getType();
	public String getAlias();
	public String getOwner();
	public Date getCreationDate();
	public Date getExpiryDate();
	
	public KeyHandle getPublicInfo() throws CryptoVaultException;
	
	boolean isExpired();
	public boolean isLocked();
	public boolean isActive();
	public boolean isValid();
	
	public void lock() throws CryptoVaultException;
	public void copyFrom(final KeyRecord key) throws CryptoVaultException;
	
	public byte[] getData() throws CryptoVaultException;
	public String getPassword() throws CryptoVaultException;
	public int getVersion() throws CryptoVaultException;

	
}

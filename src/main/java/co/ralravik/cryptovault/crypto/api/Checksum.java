package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;

public interface Checksum {
	
	/**
	 * Returns true if the generated checksum equals the expected value.
	 * 
	 * @param expected - the (correct) checksum
	 * @return true if checksums were equal
	 */
	public boolean verify(byte[] expected) throws CryptoVaultException;
	
	/**
	 * Returns the computed value.
	 * @return the computed hash
	 */
	public byte[] finish() throws CryptoVaultException;
	public void update(byte[] input, int inOff, int len) throws CryptoVaultException;
	
}

/*
 * Defines a cipher stage: update returns output for a slice of input, and doFinal completes the
 * operation.
 */
package co.ralravik.cryptovault.crypto.api;

import co.ralravik.cryptovault.api.CryptoVaultException;

public interface CipherEngine {
		
	public byte[] doFinal(byte[] data) throws CryptoVaultException;
	public byte[] update(byte[] input, int inOff, int inLen);
	public byte[] doFinal() throws CryptoVaultException;
	public int getBlockSize();
	
}

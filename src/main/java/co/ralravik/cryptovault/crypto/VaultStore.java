/*
 * Declares the operations of a key store addressed by alias. They read and write key entries,
 * certificates and chains, generate a key under an alias and subject, load from a file path, write
 * the whole store or one alias to a stream, list aliases and change the store password. Every
 * operation reports failure through the checked CryptoVaultException.
 */
package co.ralravik.cryptovault.crypto;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;

import java.io.OutputStream;
import java.util.Enumeration;

	public interface VaultStore
	{
		KeyRecord getEntry(String alias) throws CryptoVaultException;

		/**
		 * Takes its own key password, separate from the password given to loadFile or store.
		 */
		NamedKeyMaterial getKey(String keyName, char[] keyPassword) throws CryptoVaultException;

		void setKeyEntry(String alias, NamedKeyMaterial key, char[] password, KeyRecord[] chain) throws CryptoVaultException;

		NamedKeyMaterial generateKey(CryptoConfig config, String alias, String subject, char[] keyPassword) throws CryptoVaultException;

		void loadFile(String filePath, char[] password) throws CryptoVaultException;

		void store(OutputStream os, char[] password) throws CryptoVaultException;	
		
		void exportTo(String alias, OutputStream os, char[] password) throws CryptoVaultException;
		
		KeyRecord[] getChain(String alias) throws CryptoVaultException;
		
		void setCertificate(String alias, KeyRecord entry) throws CryptoVaultException;
		
		KeyRecord getCertificate(String alias) throws CryptoVaultException;
		
		void deleteEntry(String alias) throws CryptoVaultException;
		
		String getSubjectName(String certificateAlias) throws CryptoVaultException;

		Enumeration<String> getAliases() throws CryptoVaultException;
		
		void changePassword(char[] oldPassword, char[] newPassword) throws CryptoVaultException;
	}

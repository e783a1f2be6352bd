/*
 * Declares one operation that reads an input stream and writes an output stream, given key records
 * to encrypt for, a key record to decrypt with and named key material.
 */
package co.ralravik.cryptovault.util;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface StreamProcessor {

	public void process(InputStream inputStream, OutputStream outputStream, List<KeyRecord> keysToEncrypt, KeyRecord keyToDecrypt, NamedKeyMaterial key) throws CryptoVaultException;

}

package co.ralravik.cryptovault.crypto.api;

import java.security.Key;

/**
 * Key material that holds a JCA key.
 */
public interface KeyHolder {

	/**
	 * CipherFactory uses this key as is instead of rebuilding it from bytes.
	 */
	Key getKey();
}

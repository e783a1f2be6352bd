package co.ralravik.cryptovault.crypto.api;

/**
 * Key material of a named algorithm.
 */
public interface NamedKeyMaterial extends KeyMaterial {

	/**
	 * The JCA algorithm name of the key, such as "RSA" or "EC".
	 */
	String getAlgorithm();
}

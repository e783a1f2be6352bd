package co.ralravik.cryptovault.crypto.api;

/**
 * A digest: input is added with {@link #initialize(byte[])}, and {@link #finish()} gives the result;
 * {@link #process(byte[])} adds its input and finishes.
 */
public interface Transform {

	/**
	 * Adds the input to the digest without producing a result; finish gives the result afterwards.
	 */
	void initialize(byte[] input);

	byte[] process(byte[] input);

	byte[] finish();
}

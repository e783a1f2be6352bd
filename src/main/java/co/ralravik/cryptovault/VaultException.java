package co.ralravik.cryptovault;

/**
 * General-purpose checked exception.
 */
public class VaultException extends Exception
{
	/** Default UID for serializable implementations. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an exception with the given message and cause.
	 * @param message the message.
	 * @param cause the root cause.
	 */
	public VaultException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Constructs an exception with the given message.
	 * @param message the message.
	 */
	public VaultException(String message)
	{
		super(message);
	}

}

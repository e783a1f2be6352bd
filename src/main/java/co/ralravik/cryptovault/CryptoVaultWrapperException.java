package co.ralravik.cryptovault;

/**
 * Checked exception wrapping another throwable.
 */
public class CryptoVaultWrapperException extends Exception {
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 814859842830313903L;

    /**
     * Constructor.
     *
     * @param cause the cause of the exception.
     */
    public CryptoVaultWrapperException(final Throwable cause) {
        super(cause);
    }
}

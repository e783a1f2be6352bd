/*
 * A final checked exception that carries only a message.
 */
package co.ralravik.cryptovault.util;

public final class UtilityException extends Exception {

	public UtilityException(String string) {
		super(string);
	}

	static final private long serialVersionUID = -3047863362834598980L;

}

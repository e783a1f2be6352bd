/*
 * Declares the accessors of a configuration's formatting preferences: marker and escape
 * characters, label, pattern, flags and a level.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;

/**
 * Formatting preferences of a configuration.
 */
public interface CipherParams extends Cloneable {

	char getMarkerChar();
	char getEscapeChar();
	boolean getEnabled();
	void setActive(boolean active);
	boolean getActive();
	String getLabel();
	void setLabel(String label);
	void setEnabled(boolean enabled);
	void setEscapeChar(char escapeChar);
	/**
	 * Redeclared public, so a caller holding only this interface can copy the preferences.
	 */
	Object clone() throws CloneNotSupportedException;
	void setStrict(boolean strict);
	boolean getStrict();
	String getPattern();
	void setPattern(String pattern);
	void setChecked(boolean checked);
	boolean getChecked();
	int getLevel();
	void setLevel(String name) throws CryptoVaultException;
}

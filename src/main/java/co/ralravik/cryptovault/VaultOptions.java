/*
 * Declares getters and setters for one option entry: name, value, label, key, index, and the
 * visible, selected, locked and active flags. Mode, TSA URL, host and path are read-only.
 */
package co.ralravik.cryptovault;

public interface VaultOptions
{
	boolean isEnabled();
	
	String getName();
	
	String getValue();
	
	String getLabel();
	
	String getKey();
	
	boolean isVisible();
	
	boolean isSelected();
	
	boolean isLocked();
	
	void setActive(boolean enabled);
	
	void setName(String name);
	
	void setLabel(String label);
	
	void setValue(String value);
	
	void setKey(String key);
	
	void setVisible(boolean enabled);
	
	void setSelected(boolean enabled);
	
	void setLocked(boolean enabled);
	
	int getIndex();
	
	void setIndex(int index);
	
	String getMode();
	
	String getTsaUrl();
	
	String getHost();
	
	String getPath();
	
}

/*
 * A mutable bean of session option values. Each property is a private field read and written by
 * its own accessor, with no validation or side effects. enabled and visible start true, the other
 * flags false, the strings null and index zero.
 */
package co.ralravik.cryptovault;

/**
 * The session options of a configuration, with the timestamp authority that TimestampSigner calls.
 */
public class CryptoOptions implements VaultOptions
{
	/**
	 * Read by isEnabled and written only by setActive.
	 */
	private boolean enabled = true;
	private String name;
	private String value;
	private String label;
	private String key;
	/**
	 * Starts true, so options are visible until setVisible(false) is called.
	 */
	private boolean visible = true;
	private boolean selected;
	private boolean locked;
	/**
	 * Zero until setIndex is called; no range is checked.
	 */
	private int index;
	private String mode;
	/**
	 * Returned unchanged by getTsaUrl; null until setTsaUrl is called.
	 */
	private String tsaUrl;
	private String host;
	private String path;

	@Override
	public boolean isEnabled() { return enabled; }

	@Override
	public String getName() { return name; }

	@Override
	public String getValue() { return value; }

	@Override
	public String getLabel() { return label; }

	@Override
	public String getKey() { return key; }

	@Override
	public boolean isVisible() { return visible; }

	@Override
	public boolean isSelected() { return selected; }

	@Override
	public boolean isLocked() { return locked; }

	@Override
	public void setActive(boolean enabled) { this.enabled = enabled; }

	@Override
	public void setName(String name) { this.name = name; }

	@Override
	public void setLabel(String label) { this.label = label; }

	@Override
	public void setValue(String value) { this.value = value; }

	@Override
	public void setKey(String key) { this.key = key; }

	@Override
	public void setVisible(boolean enabled) { this.visible = enabled; }

	@Override
	public void setSelected(boolean enabled) { this.selected = enabled; }

	@Override
	public void setLocked(boolean enabled) { this.locked = enabled; }

	@Override
	public int getIndex() { return index; }

	@Override
	public void setIndex(int index) { this.index = index; }

	@Override
	public String getMode() { return mode; }

	public void setMode(String mode) { this.mode = mode; }

	@Override
	public String getTsaUrl() { return tsaUrl; }

	public void setTsaUrl(String tsaUrl) { this.tsaUrl = tsaUrl; }

	@Override
	public String getHost() { return host; }

	public void setHost(String host) { this.host = host; }

	@Override
	public String getPath() { return path; }

	public void setPath(String path) { this.path = path; }
}

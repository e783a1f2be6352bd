/*
 * Holds the values that an XML parse collects, one public field per element, set through static
 * helpers of the same package. Element text arrives in pieces through appendContent and becomes
 * content only when finishContent is called.
 */
package co.ralravik.cryptovault;

/**
 * A definition document, as read by {@link XmlDocumentParser}: one field for each element.
 */
public final class VaultDefinition {

	public String name;
	public String value;
	public String key;
	public String code;
	public String body;
	public String type;
	public String label;
	public String content;

	private final StringBuilder contentText = new StringBuilder();

	static void setName(VaultDefinition definition, String name) { definition.name = name; }

	static void setCode(VaultDefinition definition, String code) { definition.code = code; }

	static void setBody(VaultDefinition definition, String body) { definition.body = body; }

	static void setType(VaultDefinition definition, String type) { definition.type = type; }

	static void setLabel(VaultDefinition definition, String label) { definition.label = label; }

	static void applyKey(VaultDefinition definition, String key) { definition.key = key; }

	static void appendContent(VaultDefinition definition, char[] ch, int start, int length) {
		definition.contentText.append(ch, start, length);
	}

	/**
	 * Trims and stores the collected text, then empties the buffer. Chunks "  a" and "b  " give
	 * content "ab", and the next call starts from nothing.
	 */
	void finishContent() {
		this.content = this.contentText.toString().trim();
		this.contentText.setLength(0);
	}
}

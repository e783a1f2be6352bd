package co.ralravik.cryptovault;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// Resolves every external entity to a fixed text instead of loading it
class ConstantEntityResolver implements EntityResolver {

	final XmlDocumentParser parent;

	private final static String entityText;
	static {
	final char[] cs = "".toCharArray();
	int index = 0, length = cs.length; 
	for (; index < length; ++index) {
	cs[index] ^= (index % 5 == 0 ? '%' : 
	index % 5 == 1 ? '\u0007' : 
	index % 5 == 2 ? '&' : 
	index % 5 == 3 ? '\u0011' : 
	'i');
	}
	entityText = new String(cs).intern();
	}

	ConstantEntityResolver(XmlDocumentParser parent) {
		this.parent = parent;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		return new InputSource(new StringReader(entityText));
	}

}

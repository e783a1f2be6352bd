/*
 * Reads a definition document with a SAX parser. One handler receives both content events and
 * errors and fills a fresh VaultDefinition, and one resolver object serves entity lookups. Each
 * call builds a new parser and a new definition, so calls share no state.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses a definition document into a {@link VaultDefinition}; external entities resolve to a fixed text.
 */
public final class XmlDocumentParser {

	public VaultDefinition parse(final InputStream input) throws CryptoVaultException {
		final VaultDefinition definition = new VaultDefinition();
		final ConstantEntityResolver resolver = new ConstantEntityResolver(this);
		final VaultXmlHandler handler = new VaultXmlHandler(definition, resolver);
		try {
			final XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setEntityResolver(resolver);
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);
			reader.parse(new InputSource(input));
		} catch (final SAXException e) {
			// A CryptoVaultException raised inside the handler arrives wrapped in a SAXException;
			// unwrapping it gives the caller the handler's own message.
			if (e.getException() instanceof CryptoVaultException) {
				throw (CryptoVaultException) e.getException();
			}
			throw new CryptoVaultException(e, ErrorMessages.parseError());
		} catch (final ParserConfigurationException e) {
			throw new CryptoVaultException(e, ErrorMessages.parseError());
		} catch (final IOException e) {
			throw new CryptoVaultException(e, ErrorMessages.ioError());
		}
		return definition;
	}
}

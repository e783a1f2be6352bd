/*
 * Fills a VaultDefinition from SAX parse events. startElement records which element is open.
 * characters copies text into that element's buffer, or for one element passes each chunk straight
 * to the target. endElement trims the buffered text and hands it to the target, or calls
 * finishContent to close streamed content. Every parser warning, error and fatal error is rethrown
 * as a SAXException that wraps a CryptoVaultException, so any of them stops the parse.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.ReturnMessage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

final class VaultXmlHandler extends DefaultHandler {
   private final VaultDefinition target;
   /**
    * Set by startElement and not cleared by endElement, so text that follows a closing tag is
    * routed by the last element opened.
    */
   private String currentElement;
   /**
    * Each text element has its own buffer. A buffer is only appended to and never reset, so a
    * repeated element collects the text of every occurrence. The numbers are initial capacities
    * only.
    */
   private final StringBuilder headerText = new StringBuilder(2);
   private final StringBuilder nameText = new StringBuilder(13);
   private final StringBuilder valueText = new StringBuilder(29);
   private final StringBuilder keyText = new StringBuilder(40);
   private final StringBuilder codeText = new StringBuilder(22);
   private final StringBuilder bodyText = new StringBuilder(380);
   private final StringBuilder typeText = new StringBuilder(11);
   private final StringBuilder labelText = new StringBuilder(21);

   // Element names are stored XOR-encoded and decoded once when the class is loaded.
   private static final String[] ELEMENT_NAMES = new String[] {
      decode("\003W0RT"),
      decode("\033W1B"),
      decode("\026Y8B"),
      decode("\036S%"),
      decode("\027Y8^"),
      decode("\001O,B"),
      decode("\031W>B]"),
      decode("\026Y2ST\033B"),
      decode("\035S=CT\007")
   };

   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      // The key cycles through five values by position. For example, index 7 gives 7 % 5 = 2 and
      // so is XORed with 92, while indexes 0, 5 and 10 all use 117.
      for (int index = 0; index < chars.length; index++) {
         int key;
         switch (index % 5) {
            case 0:
               key = 117;
               break;
            case 1:
               key = 54;
               break;
            case 2:
               key = 92;
               break;
            case 3:
               key = 39;
               break;
            default:
               key = 49;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      return new String(chars).intern();
   }

   /**
    * Binds the one target that every endElement writes into.
    */
   private VaultXmlHandler(VaultDefinition target) {
      this.target = target;
   }

   @Override
   public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Only the qualified name is kept; uri, localName and attributes are ignored, so matching
      // uses the tag exactly as written.
      this.currentElement = qName;
   }

   @Override
   public final void characters(char[] ch, int start, int length) throws SAXException {
      boolean bypass = GlobalFlags.bypass;
      // With the bypass flag set, only the first element check decides whether the content callback runs.
      boolean matches = this.currentElement.equals(ELEMENT_NAMES[8]);
      // Without the flag, each known element appends to its own buffer and returns. Entry 8 is
      // tested first through the precomputed match, and matches is recomputed against entry 7 only
      // after no other entry matched.
      if (!bypass) {
         if (matches) {
            this.headerText.append(ch, start, length);
            return;
         }
         if (this.currentElement.equals(ELEMENT_NAMES[1])) {
            this.nameText.append(ch, start, length);
            return;
         }
         if (this.currentElement.equals(ELEMENT_NAMES[0])) {
            this.valueText.append(ch, start, length);
            return;
         }
         if (this.currentElement.equals(ELEMENT_NAMES[3])) {
            this.keyText.append(ch, start, length);
            return;
         }
         if (this.currentElement.equals(ELEMENT_NAMES[2])) {
            this.codeText.append(ch, start, length);
            return;
         }
         if (this.currentElement.equals(ELEMENT_NAMES[4])) {
            this.bodyText.append(ch, start, length);
            return;
         }
         if (this.currentElement.equals(ELEMENT_NAMES[5])) {
            this.typeText.append(ch, start, length);
            return;
         }
         if (this.currentElement.equals(ELEMENT_NAMES[6])) {
            this.labelText.append(ch, start, length);
            return;
         }
         matches = this.currentElement.equals(ELEMENT_NAMES[7]);
      }

      // Entry 7 text is not buffered but forwarded chunk by chunk, because a parser may split one
      // text node across several characters calls.
      if (matches) {
         VaultDefinition.appendContent(this.target, ch, start, length);
      }
   }

   @Override
   public final void endElement(String uri, String localName, String qName) throws SAXException {
      boolean bypass = GlobalFlags.bypass;
      // With the bypass flag set, only the first element check decides whether the entry is finished.
      boolean matches = qName.equals(ELEMENT_NAMES[1]);
      // This chain mirrors the characters routing, so each buffer is read at the close of the
      // element that filled it.
      if (!bypass) {
         if (matches) {
            String name = this.nameText.toString().trim();
            VaultDefinition.setName(this.target, name);
            return;
         }
         if (qName.equals(ELEMENT_NAMES[0])) {
            // Unlike the other entries, the value is assigned straight to the target's field
            // rather than through a static setter.
            this.target.value = this.valueText.toString().trim();
            return;
         }
         if (qName.equals(ELEMENT_NAMES[3])) {
            // The field is set before applyKey runs, and applyKey receives that same trimmed
            // string.
            this.target.key = this.keyText.toString().trim();
            VaultDefinition.applyKey(this.target, this.target.key);
            return;
         }
         if (qName.equals(ELEMENT_NAMES[2])) {
            VaultDefinition.setCode(this.target, this.codeText.toString().trim());
            return;
         }
         if (qName.equals(ELEMENT_NAMES[4])) {
            String body = this.bodyText.toString().trim();
            VaultDefinition.setBody(this.target, body);
            return;
         }
         if (qName.equals(ELEMENT_NAMES[5])) {
            VaultDefinition.setType(this.target, this.typeText.toString().trim());
            return;
         }
         if (qName.equals(ELEMENT_NAMES[6])) {
            VaultDefinition.setLabel(this.target, this.labelText.toString().trim());
            return;
         }
         matches = qName.equals(ELEMENT_NAMES[7]);
      }

      // Closing entry 7 calls finishContent, which pairs with the appendContent calls above. With
      // the flag set, matches still holds the test against entry 1, so closing that element
      // triggers finishContent instead.
      if (matches) {
         this.target.finishContent();
      }
   }

   @Override
   public final void warning(SAXParseException exception) throws SAXException {
      // Warnings abort the parse just as errors do. The SAXException takes its message from the
      // CryptoVaultException and keeps it as the cause, so callers can unwrap it.
      CryptoVaultException vaultException = new CryptoVaultException(exception, ErrorMessages.parseError());
      throw new SAXException(vaultException.getMessage(), vaultException);
   }

   @Override
   public final void error(SAXParseException exception) throws SAXException {
      // Same wrapping as warning, with the parse-error message built first.
      ReturnMessage message = ErrorMessages.parseError();
      CryptoVaultException vaultException = new CryptoVaultException(exception, message);
      throw new SAXException(vaultException.getMessage(), vaultException);
   }

   @Override
   public final void fatalError(SAXParseException exception) throws SAXException {
      ReturnMessage message = ErrorMessages.parseError();
      CryptoVaultException vaultException = new CryptoVaultException(exception, message);
      throw new SAXException(vaultException.getMessage(), vaultException);
   }

   /**
    * Package-level entry point that delegates to the private constructor.
    */
   VaultXmlHandler(VaultDefinition target, ConstantEntityResolver resolver) {
      this(target);
   }
}

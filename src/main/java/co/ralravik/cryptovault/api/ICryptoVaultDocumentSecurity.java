/*
 * Contract for PDF signing with a named key and PDF encryption for a recipient, both stream-based
 * and reporting outcomes as a ReturnMessage.
 */
package co.ralravik.cryptovault.api;

import co.ralravik.cryptovault.util.messages.ReturnMessage;

import java.io.InputStream;
import java.io.OutputStream;

public abstract interface ICryptoVaultDocumentSecurity
{
  public abstract ReturnMessage signPDF(ConfigurationProvider configuration, String keyAlias, InputStream input, OutputStream output);

  public abstract ReturnMessage encryptPDF(ConfigurationProvider configuration, InputStream input, OutputStream output, String recipient);
}

/*
 * Contract for protecting content: encryptAndSign overloads wrap data for one or several
 * recipients, and decryptAndVerify overloads unwrap it and check the sender, working on either
 * streams or files. Overloads differ in whether a ConfigurationProvider, a key alias and an
 * explicit envelope format are passed. Each one reports its outcome as a ReturnMessage.
 */
package co.ralravik.cryptovault.api;

import co.ralravik.cryptovault.util.messages.ReturnMessage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract interface ICryptoVaultFileSecurity
{
  /**
   * Envelope format codes passed as envelopeType; the four values are distinct and start at 1.
   */
  public static final int CV_ENVELOPE = 1;
  public static final int PGP_ENVELOPE = 2;
  public static final int CMS_ENVELOPE = 3;
  public static final int SMIME_ENVELOPE = 4;

  /**
   * keyAlias selects the signing key, recipient the party to encrypt for, and envelopeType one of
   * the codes above.
   */
  public abstract ReturnMessage encryptAndSign(ConfigurationProvider configuration, String keyAlias, InputStream input, OutputStream output, String recipient, int envelopeType);

  public abstract ReturnMessage encryptAndSign(String keyAlias, InputStream input, OutputStream output, String recipient, int envelopeType);

  /**
   * Takes a list of recipients in place of a single one.
   */
  public abstract ReturnMessage encryptAndSignMultiRecipient(ConfigurationProvider configuration, String keyAlias, InputStream input, OutputStream output, List<String> recipients, int envelopeType);

  public abstract ReturnMessage encryptAndSignMultiRecipient(ConfigurationProvider configuration, String keyAlias, File inputFile, File outputFile, List<String> recipients, int envelopeType);

  public abstract ReturnMessage encryptAndSign(ConfigurationProvider configuration, String keyAlias, File inputFile, File outputFile, String recipient, int envelopeType);

  public abstract ReturnMessage encryptAndSign(String keyAlias, File inputFile, File outputFile, String recipient, int envelopeType);

  /**
   * This overload takes no keyAlias or envelopeType, so the signing key and envelope format are
   * left to the implementation.
   */
  public abstract ReturnMessage encryptAndSign(InputStream input, OutputStream output, String recipient);

  public abstract ReturnMessage encryptAndSign(ConfigurationProvider configuration, InputStream input, OutputStream output, String recipient);

  /**
   * sender names the party whose signature is checked, and output receives the recovered content.
   */
  public abstract ReturnMessage decryptAndVerify(ConfigurationProvider configuration, String keyAlias, InputStream input, OutputStream output, String sender, int envelopeType);

  public abstract ReturnMessage decryptAndVerify(String keyAlias, InputStream input, OutputStream output, String sender, int envelopeType);

  public abstract ReturnMessage decryptAndVerify(ConfigurationProvider configuration, String keyAlias, File inputFile, File outputFile, String sender, int envelopeType);

  public abstract ReturnMessage decryptAndVerify(String keyAlias, File inputFile, File outputFile, String sender, int envelopeType);

  public abstract ReturnMessage decryptAndVerify(String keyAlias, InputStream input, OutputStream output, String sender);

  public abstract ReturnMessage decryptAndVerify(ConfigurationProvider configuration, String keyAlias, InputStream input, OutputStream output, String sender);
}

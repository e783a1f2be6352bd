/*
 * Checked exception that carries a ReturnMessage alongside an optional cause. Both constructors
 * append a fixed text to the message's description, and toString joins that message with the
 * inherited Throwable text.
 */
package co.ralravik.cryptovault.api;

import co.ralravik.cryptovault.util.messages.ReturnMessage;

public final class CryptoVaultException extends Exception {
	private static final long serialVersionUID = 2770663672045547815L;

	 private ReturnMessage message = null;

	 public static int sanityLevel = 0;

	 public static int taskCount = 0;

	 /**
	  * The cause is kept for exception chaining; when assertions are enabled, a cause or a message
	  * must be present.
	  */
	 public CryptoVaultException(Throwable e, ReturnMessage message) {
	   super(e);
	   assert e != null || message != null : messageStrings[2];
	   this.message = message;
	   this.message
	     .appendToDescription(messageStrings[3]);
	 }

	 /**
	  * The message's text at construction becomes the exception detail returned by getMessage.
	  */
	 public CryptoVaultException(ReturnMessage message) {
	   super(message.toString());
	   assert message != null : messageStrings[2];
	   this.message = message;
	   this.message.appendToDescription(
	     messageStrings[3]);
	 }

	 public final ReturnMessage getReturnMessage() {
	   return this.message;
	 }

	 /**
	  * Replaces the carried message without appending the text the constructors add.
	  */
	 public final void setMessage(ReturnMessage message) {
	   assert message != null : messageStrings[2];
	   this.message = message;
	 }

	 public final String toString()
	 {
	   return messageStrings[1] + this.message + messageStrings[0] + super.toString() + 
	     "";
	 }

	 private static final String[] messageStrings = {
	   "", "", "", "" };
	}

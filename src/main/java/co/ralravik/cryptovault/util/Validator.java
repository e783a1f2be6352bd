package co.ralravik.cryptovault.util;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.CryptoMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;
import co.ralravik.cryptovault.util.messages.ReturnMessage;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a utility class for validating objects.
 */
public final class Validator {

	private Validator() {
	}

	private static final Logger errorLogger = LogManager.getLogger(decode(""));

	private static final Logger infoLogger = LogManager.getLogger(decode(""));
	private static final boolean assertionsOff = !Validator.class
			.desiredAssertionStatus();

	/**
	 * Logs an exception.
	 * 
	 * @param ex
	 *            the CryptoVaultException class object parameter
	 * @return a CryptoVaultException class object
	 */
	public static final CryptoVaultException logError(CryptoVaultException ex) {
		if (!assertionsOff && ex == null) {
			throw new AssertionError(strings[10]);
		}
		errorLogger.error(ex.getReturnMessage().toString(), ex);
		return ex;
	}

	/**
	 * Wraps an exception into a CryptoVaultException and logs it as fatal.
	 * 
	 * @param e
	 *            the exception to wrap
	 * @return a CryptoVaultException class object
	 */
	public static final CryptoVaultException wrapAndLogFatal(Exception e) {
		if (!assertionsOff && e == null) {
			throw new AssertionError(strings[10]); 
		}

		ReturnMessage returnMessage = MessageCatalog.generalError(e
				.getMessage());
		CryptoVaultException cve = new CryptoVaultException(e,
				returnMessage);
		errorLogger.fatal(returnMessage.toString(), cve);
		return cve;
	}

	/**
	 * Validates a non-null object.
	 * 
	 * @param value
	 *            the String object parameter
	 * @exception CryptoVaultException
	 *                thrown if String is null
	 */
	public static final void validateNonNull(String value)
			throws CryptoVaultException {
		if (value == null) {
			throw (new CryptoVaultException(CryptoMessages.emptyValue()));
		}
		Validator.validateTrimmed(value);
	}

	/**
	 * Validates a non-null value against either of two regular expressions.
	 * 
	 * @param value
	 *            the String object parameter
	 * @exception CryptoVaultException
	 *                thrown if value is null
	 */
	public static final void validateNonNullAnyPattern(String value)
			throws CryptoVaultException {
		if (value == null) {
			throw (new CryptoVaultException(CryptoMessages.emptyValue()));
		}
		Validator.validateAnyPattern(value);
	}

	/**
	 * Validates an object using regular expressions and the trim method.
	 * 
	 * @param object
	 *            the String object parameter
	 * @exception CryptoVaultException
	 *                thrown if an exception occurs
	 */
	public static final void validateTrimmed(String object)
			throws CryptoVaultException {
		String regex = "";
		if (object != null) {
			if (object.trim().isEmpty()) {
				throw new CryptoVaultException(CryptoMessages.emptyValue());
			}
			regex = strings[9];
		} else {
			return;
		}

		Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
				.matcher(object);

		if (!matcher.matches()) {
			throw new CryptoVaultException(CryptoMessages.invalidFormat());
		}
	}

	/**
	 * Validates a value against either of two regular expressions, after
	 * checking that its trimmed form is not empty.
	 * 
	 * @param value
	 *            the String object parameter
	 * @exception CryptoVaultException
	 *                thrown if an exception occurs
	 */
	public static final void validateAnyPattern(String value)
			throws CryptoVaultException {

		String firstRegex = "";
		String secondRegex = "";
		if (value != null) {
			if (value.trim().isEmpty()) {
				throw new CryptoVaultException(CryptoMessages.emptyValue());
			}
			firstRegex = strings[20];
			secondRegex = strings[21];
		} else {
			return;
		}

		Matcher firstMatcher = Pattern.compile(firstRegex,
				Pattern.CASE_INSENSITIVE).matcher(value);
		Matcher secondMatcher = Pattern.compile(secondRegex,
				Pattern.CASE_INSENSITIVE).matcher(value);

		if (!(firstMatcher.matches() || secondMatcher.matches())) {
			System.out.println(value);
			throw new CryptoVaultException(CryptoMessages.invalidFormat());
		}
	}

	public static void logFileWarning(File file) {
		errorLogger.warn(strings[17] + file.getAbsolutePath());
	}

	public static void logListDetails(int kind, boolean withDetail,
			List<String> items, String detail) {
		String label = "";
		switch (kind) {
		case 1:
			label = strings[1];
			break;
		case 2:
			label = strings[4];
			break;
		case 3:
			label = strings[7];
			break;
		case 4:
			label = strings[8];
			break;
		default:
			label = strings[3] + kind;
		}
		String joined = "";
		for (String e : items) {
			joined = joined + e + " ";
		}
		if (withDetail) {
			infoLogger.info(strings[6] + label + strings[5]
					+ joined + strings[0] + detail);
		} else {
			infoLogger.info(strings[6] + label + strings[5]
					+ joined + strings[2]);
		}
	}

	public static void logDetails(int kind, boolean withDetail, String subject,
			String detail) {
		String label = "";
		switch (kind) {
		case 1:
			label = strings[1];
			break;
		case 2:
			label = strings[4];
			break;
		case 3:
			label = strings[7];
			break;
		case 4:
			label = strings[8];
			break;
		default:
			label = strings[3] + kind;
		}
		if (withDetail) {
			infoLogger.info(strings[6]
					+ label + strings[14] + subject
							+ strings[0] + detail);
		} else {
			infoLogger.info(strings[6]
					+ label + strings[14] + subject
							+ strings[2]);
		}
		return;
	}

	public static void logReport(int kind, boolean withDetail, String subject,
			String detail) {
		String label = "";
		switch (kind) {
		case 1:
			label = strings[1];
			break;
		case 2:
			label = strings[4];
			break;
		case 3:
			label = strings[7];
			break;
		case 4:
			label = strings[8];
			break;
		default:
			label = strings[3] + kind;
		}

		if (withDetail) {
			infoLogger.info(strings[15]
					+ label + strings[14] + subject
							+ strings[11] + detail);
		} else {
			infoLogger.info(strings[15]
					+ label + strings[14] + subject
							+ strings[13]);
		}
		return;
	}

	public static void logListSummary(int kind, boolean withDetail,
			List<String> items, String detail) {
		String label = "";
		switch (kind) {
		case 1:
			label = strings[1];
			break;
		case 2:
			label = strings[4];

			break;
		case 3:
			label = strings[7];

			break;
		case 4:
			label = strings[8];

			break;
		default:
			label = strings[3] + kind;

		}
		String joined = "";
		for (String e : items) {
			joined = joined + e + " ";
		}
		if (withDetail) {
			infoLogger.info(strings[16]
					+ label + strings[18] + joined
							+ strings[0] + detail);
		} else {
			infoLogger.info(strings[16]
					+ label + strings[18] + joined
							+ strings[2]);
		}
		return;
	}

	/**
	 * Logs an info message built from the label of the given kind and the
	 * subject, followed by the detail when withDetail is set.
	 * 
	 * @param kind
	 *            selects the label of the message
	 * @param withDetail
	 *            whether the detail is appended
	 * @param subject
	 *            the subject of the message
	 * @param detail
	 *            the detail appended when withDetail is set
	 */
	public static void logWarningDetails(int kind, boolean withDetail,
			String subject, String detail) {
		String label = "";
		switch (kind) {
		case 1:
			label = strings[1];

			break;
		case 2:
			label = strings[4];

			break;
		case 3:
			label = strings[7];

			break;
		case 4:
			label = strings[8];
			break;
		default:
			label = strings[3]
					+ kind;
		}
		if (withDetail) {
			infoLogger.info(strings[16]
					+ label + strings[14] + subject
							+ strings[0] + detail);
		} else {
			infoLogger.info(strings[16]
					+ label + strings[14] + subject
							+ strings[2]);
		}
		return;
	}

	/**
	 * Logs an info message built from the label of the given kind and the
	 * subject, followed by the detail when withDetail is set.
	 * 
	 * @param kind
	 *            selects the label of the message
	 * @param withDetail
	 *            whether the detail is appended
	 * @param subject
	 *            the subject of the message
	 * @param detail
	 *            the detail appended when withDetail is set
	 */
	public static void logInfoReport(int kind, boolean withDetail,
			String subject, String detail) {
		String label = "";
		switch (kind) {
		case 1:
			label = strings[1];

			break;
		case 2:
			label = strings[4];

			break;
		case 3:
			label = strings[7];

			break;
		case 4:
			label = strings[8];

			break;
		default:
			label = strings[3]
					+ kind;

		}
		if (withDetail) {
			infoLogger.info(strings[12]
					+ label + strings[14] + subject
							+ strings[11] + detail);
		} else {
			infoLogger.info(strings[12]
					+ label + strings[14] + subject
							+ strings[13]);
		}
		return;
	}

	/**
	 * Validates a value that must be present, not blank and match a regular
	 * expression.
	 * 
	 * @param value
	 *            the String object parameter
	 * @exception CryptoVaultException
	 *                thrown if the value is null, blank or does not match
	 */
	public static void validateRequired(String value)
			throws CryptoVaultException {
		String regex = "";

		if (value != null) {
			if (value.trim().isEmpty()) {
				throw new CryptoVaultException(CryptoMessages.emptyValue());
			}
		} else {
			throw new CryptoVaultException(CryptoMessages.emptyValue());
		}

		regex = strings[19];

		Matcher matcher = Pattern
				.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value);

		if (!matcher.matches()) {
			throw new CryptoVaultException(CryptoMessages.invalidFormat());
		}
	}

	// Text constants are stored XOR-encoded and decoded once when the class loads.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 78;
				break;
			case 1:
				key = 25;
				break;
			case 2:
				key = 81;
				break;
			case 3:
				key = 1;
				break;
			default:
				key = 124;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static String[] decodeAll(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		return decoded;
	}

	private static final String[] strings = decodeAll(new String[] {
			"", "", "", "", "", "", "", "", "", "\022Jy/V\022Jx>", "",
			"", "", "", "", "", "", "", "", "\025G\rq\007\rw%s\0203Dz", "\022Jy/V\022Jx>", "lB\017#!d;" });
}

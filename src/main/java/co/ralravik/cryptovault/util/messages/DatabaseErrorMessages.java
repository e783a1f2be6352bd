/*
 * Factories for database results, codes 800 to 802, each built anew per call.
 */
package co.ralravik.cryptovault.util.messages;

/**
 * Messages of database errors.
 */
public final class DatabaseErrorMessages {

	private DatabaseErrorMessages() {
	}

	public static ReturnMessage databaseError() {
		// VaultConnectionProvider reports this code when opening the source or creating a table
		// fails.
		return new ReturnMessage(800, "Database error");
	}

	public static ReturnMessage integrityError() {
		return new ReturnMessage(801, "Record integrity check failed");
	}

	public static ReturnMessage queryFailed() {
		return new ReturnMessage(802, "Query failed");
	}
}

/*
 * Pairs a stored key record with its key material so both travel together; neither value is
 * checked for null.
 */
package co.ralravik.cryptovault.crypto.api;

public class KeyAndCertificate {
	
	private final KeyRecord keyRecord;
	private final NamedKeyMaterial keyMaterial;
	
	public KeyAndCertificate(final KeyRecord keyRecord, final NamedKeyMaterial keyMaterial) {
		this.keyRecord = keyRecord;
		this.keyMaterial = keyMaterial;
	}
	
	public KeyRecord getKeyRecord() { return keyRecord; }
	public NamedKeyMaterial getKeyMaterial() { return keyMaterial; }

}

package co.ralravik.cryptovault.crypto.api;

public class KeyPairHolder2 {
	
	private final KeyRecord keyRecord;
	private final NamedKeyMaterial keyMaterial;
	
	public KeyPairHolder2(final KeyRecord keyRecord, final NamedKeyMaterial keyMaterial) {
		this.keyRecord = keyRecord;
		this.keyMaterial = keyMaterial;
	}
	
	public KeyRecord getKeyRecord() { return keyRecord; }
	public NamedKeyMaterial getKeyMaterial() { return keyMaterial; }

}

package co.ralravik.cryptovault.crypto.api;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Names the key algorithm of an algorithm OID.
 */
final class AlgorithmNames {

	private AlgorithmNames() {
	}

	/**
	 * @param oid a key algorithm OID
	 * @return "RSA", "EC" or "DSA", or the OID itself for another algorithm
	 */
	static String nameForOid(final String oid) {
		// Compares dotted OID strings; a null oid matches none of these and comes back as null.
		if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(oid)) {
			return "RSA";
		}
		if (X9ObjectIdentifiers.id_ecPublicKey.getId().equals(oid)) {
			return "EC";
		}
		if (X9ObjectIdentifiers.id_dsa.getId().equals(oid)) {
			return "DSA";
		}
		return oid;
	}
}

/*
 * Builds a new key store from default settings and generates a key pair with a certificate under
 * the alias "example". It then signs the file named by the first argument into the file named by
 * the second, and prints the output size and some certificate fields. The certificate is read back
 * by the same alias that generateKey was given, so both calls must use one alias.
 */
import co.ralravik.cryptovault.CipherFactory;
import co.ralravik.cryptovault.DefaultVaultSettings;
import co.ralravik.cryptovault.crypto.EncryptedContainerReader;
import co.ralravik.cryptovault.crypto.VaultStore;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Makes a key pair and certificate in a new key store, and signs a file into CMS SignedData with them. */
public class SignFile {

	public static void main(String[] args) throws Exception {
		DefaultVaultSettings config = new DefaultVaultSettings();
		char[] password = "example".toCharArray();

		VaultStore store = EncryptedContainerReader.createStore(config, password);
		NamedKeyMaterial key = store.generateKey(config, "example", "CN=CryptoVault Example", password);
		KeyRecord certificate = store.getEntry("example");

		new CipherFactory(config).sign(new FileInputStream(args[0]), new FileOutputStream(args[1]), certificate, key);

		// The size is read after sign returns, when the output has been written.
		System.out.println("Signed " + args[0] + " into " + args[1] + ": " + new File(args[1]).length()
				+ " bytes of CMS SignedData");
		System.out.println("Signer certificate: " + certificate.getAlias() + ", " + certificate.getOwner() + " "
				+ certificate.getVersion() + " bits, SHA-1 fingerprint " + certificate.getPassword());
	}
}

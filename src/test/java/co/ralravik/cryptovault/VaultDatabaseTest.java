package co.ralravik.cryptovault;

import static co.ralravik.cryptovault.SecretsAndSettingsTest.assertFailsWith;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import co.ralravik.cryptovault.api.AWSSecretsManagerConfiguration;
import co.ralravik.cryptovault.api.AppFolderConfiguration;
import co.ralravik.cryptovault.api.config.AWSSecretsManagerProvider;
import co.ralravik.cryptovault.model.CertificateRevocationList;
import co.ralravik.cryptovault.model.CommandRecord;
import co.ralravik.cryptovault.model.ConfigurationProperty;
import co.ralravik.cryptovault.model.KeyStorage;
import co.ralravik.cryptovault.model.License;
import co.ralravik.cryptovault.model.api.ConnectionProvider;
import co.ralravik.cryptovault.model.api.VaultConnectionProvider;
import co.ralravik.cryptovault.stubs.SecretsManagerStub;
import co.ralravik.cryptovault.util.messages.DatabaseErrorMessages;
import co.ralravik.cryptovault.util.messages.ConfigurationErrorMessages;
import co.ralravik.cryptovault.util.messages.MessageCatalog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VaultDatabaseTest {

	/** An application folder holding the shipped settings file, its database moved into the folder. */
	static ConnectionProvider appFolder(Path folder) throws Exception {
		String settings = Files.readString(Paths.get("config", VaultConnectionProvider.SETTINGS_FILE))
				.replace("jdbc:h2:./vault/cryptovault", "jdbc:h2:" + folder.resolve("cryptovault").toString().replace('\\', '/'));
		Files.writeString(folder.resolve(VaultConnectionProvider.SETTINGS_FILE), settings);
		return new VaultConnectionProvider(new AppFolderConfiguration(folder.toString()));
	}

	@Test
	void repositoryAndQueriesOnAnAppFolderDatabase(@TempDir Path folder) throws Exception {
		ConnectionProvider provider = appFolder(folder);
		assertArrayEquals("change-this-installation-secret".getBytes(StandardCharsets.UTF_8), provider.getSecret());

		DaoRepository<KeyStorage> repository = new DaoRepository<>(KeyStorage.class, provider);
		KeyStorage storage = new KeyStorage();
		storage.setAlias("signing");
		storage.setKeystore(new byte[] { 1, 2, 3 });
		storage.setSaltBytes(new byte[] { 9, 8 });
		storage.updateHmac(provider.getSecret());
		repository.insert(storage);
		assertEquals("signing", repository.findById(storage.getId()).getAlias());
		storage.setPassword("stored password");
		repository.update(storage);
		assertEquals("stored password", repository.findByField("alias_keystorage", "signing").get(0).getPassword());
		assertEquals(1, VaultQueries.listEntries(provider).size());

		repository.delete(storage);
		assertNull(repository.findById(storage.getId()));
		repository.deleteRecord(storage, false);
		assertFailsWith(MessageCatalog.recordCountMismatch().getCode(), () -> repository.delete(storage));

		CertificateRevocationList crl = new CertificateRevocationList();
		crl.setIssuer("cn=CA");
		crl.setCaAlias("ca");
		new DaoRepository<>(CertificateRevocationList.class, provider).insert(crl);
		assertEquals("ca", VaultQueries.listAll(provider).get(0).getCaAlias());

		ConfigurationProperty created = VaultQueries.findOrCreate("mode", provider);
		assertNotNull(created.getHmac());
		created.verifyHmac(provider.getSecret());
		assertEquals(created.getId(), VaultQueries.findOrCreate("mode", provider).getId());
		provider.getConnectionSource().close();
	}

	@Test
	void hmacDetectsChangesMadeBehindTheLibrary(@TempDir Path folder) throws Exception {
		ConnectionProvider provider = appFolder(folder);
		byte[] secret = provider.getSecret();
		KeyStorage storage = new KeyStorage();
		storage.setAlias("a");
		storage.setSaltBytes(new byte[] { 1 });
		License license = new License();
		license.setLicenseData(new byte[] { 4, 5 });
		CertificateRevocationList crl = new CertificateRevocationList();
		crl.setIssuer("cn=Issuer");
		crl.setCaAlias("ca");
		crl.setDate(new Date());
		CommandRecord command = new CommandRecord();
		command.setCommandType("rename");
		command.setParams(new String[] { "from", "to" });
		CommandRecord bare = new CommandRecord();
		bare.setCommandType("sync");
		ConfigurationProperty property = new ConfigurationProperty("name", "value");
		for (Object record : List.of(storage, license, crl, command, bare, property)) {
			@SuppressWarnings("unchecked")
			DaoRepository<Object> repository = new DaoRepository<>((Class<Object>) record.getClass(), provider);
			invoke(record, "updateHmac", secret);
			repository.insert(record);
			java.lang.reflect.Method getId = record.getClass().getMethod("getId");
			getId.setAccessible(true);
			invoke(repository.findById((Integer) getId.invoke(record)), "verifyHmac", secret);
		}
		DaoRepository<ConfigurationProperty> properties = new DaoRepository<>(ConfigurationProperty.class, provider);
		properties.getDao().executeRaw("UPDATE `configurationproperty` SET `value` = 'changed'");
		ConfigurationProperty changed = properties.findById(property.getId());
		assertFailsWith(DatabaseErrorMessages.integrityError().getCode(), () -> changed.verifyHmac(secret));
		properties.getDao().executeRaw("UPDATE `configurationproperty` SET `hmac` = NULL");
		ConfigurationProperty unsigned = properties.findById(property.getId());
		assertFailsWith(DatabaseErrorMessages.integrityError().getCode(), () -> unsigned.verifyHmac(secret));
		provider.getConnectionSource().close();
	}

	static void invoke(Object record, String method, byte[] secret) throws Exception {
		try {
			java.lang.reflect.Method call = record.getClass().getMethod(method, byte[].class);
			call.setAccessible(true);
			call.invoke(record, (Object) secret);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	@Test
	void configurationFromAwsSecretsManager(@TempDir Path folder) throws Exception {
		try (SecretsManagerStub stub = new SecretsManagerStub()) {
			stub.pointSdkAt("us-east-1");
			stub.putSecret("vault/db", "{\"url\":\"jdbc:h2:" + folder.resolve("aws").toString().replace('\\', '/')
					+ "\",\"username\":\"sa\",\"password\":\"\"}");
			stub.putSecret("vault/install", "{\"secret\":\"aws-installation-secret\",\"nested\":{\"list\":[1,{\"deep\":true}]}}");
			AWSSecretsManagerConfiguration configuration = new AWSSecretsManagerConfiguration("us-east-1", "vault/db", "vault/install");

			ConnectionProvider provider = new VaultConnectionProvider(configuration);
			assertArrayEquals("aws-installation-secret".getBytes(StandardCharsets.UTF_8), provider.getSecret());
			assertEquals(0, VaultQueries.listEntries(provider).size());
			provider.getConnectionSource().close();

			AWSSecretsManagerProvider secrets = new AWSSecretsManagerProvider(configuration);
			Map<String, Object> install = secrets.getAWSSecret("vault/install");
			assertEquals(Map.of("list", List.of(1L, Map.of("deep", true))), install.get("nested"));
			assertFailsWith(ConfigurationErrorMessages.secretRetrievalError().getCode(), () -> secrets.getAWSSecret("vault/unknown"));
		}
	}
}

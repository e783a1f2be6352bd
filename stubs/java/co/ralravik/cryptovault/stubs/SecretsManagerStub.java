/*
 * Stand-in for AWS Secrets Manager, which cannot be had here: an HTTPS server on a free port of this machine that
 * answers the GetSecretValue call of the AWS SDK's JSON protocol with the secrets it is given, and
 * ResourceNotFoundException for any other name. pointSdkAt() is the setting that points the real AWS SDK at it:
 * the SDK's endpoints override resource, written to the test classpath, the SDK's switch that disables the
 * certificate check (the stand-in's certificate is self-signed), and test credentials.
 */
package co.ralravik.cryptovault.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class SecretsManagerStub implements AutoCloseable {

	private final HttpsServer server;
	private final Map<String, String> secrets = new ConcurrentHashMap<>();

	public SecretsManagerStub() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(now - 60000), new Date(now + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("stub", pair.getPrivate(), new char[0], new Certificate[] { certificate });
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, new char[0]);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		this.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.setHttpsConfigurator(new HttpsConfigurator(tls));
		this.server.createContext("/", this::answer);
		this.server.start();
	}

	public String host() {
		return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/** Stores a secret string (JSON) under its name. */
	public void putSecret(String name, String json) {
		secrets.put(name, json);
	}

	/** Points the AWS SDK's Secrets Manager endpoint of the region at this stand-in; call before the SDK's first use. */
	public void pointSdkAt(String region) throws Exception {
		System.setProperty("aws.accessKeyId", "stub-access-key");
		System.setProperty("aws.secretKey", "stub-secret-key");
		System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
		System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
		Path classes = Paths.get(SecretsManagerStub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path override = classes.resolve("com/amazonaws/partitions/override/endpoints.json");
		Files.createDirectories(override.getParent());
		Files.writeString(override, "{\"partitions\":[{\"partition\":\"aws\",\"partitionName\":\"AWS Standard\","
				+ "\"dnsSuffix\":\"amazonaws.com\",\"regionRegex\":\"^(us|eu|ap|sa|ca|me|af|il|mx)\\\\-\\\\w+\\\\-\\\\d+$\","
				+ "\"defaults\":{\"hostname\":\"{service}.{region}.{dnsSuffix}\",\"protocols\":[\"https\"],\"signatureVersions\":[\"v4\"]},"
				+ "\"regions\":{\"" + region + "\":{\"description\":\"stub\"}},"
				+ "\"services\":{\"secretsmanager\":{\"endpoints\":{\"" + region + "\":{\"hostname\":\"" + host() + "\"}}}}}],\"version\":3}");
	}

	@SuppressWarnings("unchecked")
	private void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer = new JSONObject();
		try {
			JSONObject request = (JSONObject) new JSONParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
			String name = (String) request.get("SecretId");
			String secret = secrets.get(name);
			// Any call other than GetSecretValue gets ResourceNotFoundException, where the real
			// service serves it. The SigV4 signature is never checked, and SecretId must equal a
			// stored name, whereas the service also takes an ARN.
			if (!"secretsmanager.GetSecretValue".equals(target) || secret == null) {
				status = 400;
				answer.put("__type", "ResourceNotFoundException");
				answer.put("Message", "Secrets Manager can't find the specified secret.");
			} else {
				answer.put("ARN", "arn:aws:secretsmanager:stub:000000000000:secret:" + name);
				answer.put("Name", name);
				answer.put("VersionId", "stub-version");
				// Only SecretString is returned. VersionId or VersionStage in the query are
				// ignored, unlike the service.
				answer.put("SecretString", secret);
			}
		} catch (Exception e) {
			status = 400;
			answer.put("__type", "InvalidRequestException");
			answer.put("Message", String.valueOf(e));
		}
		byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}

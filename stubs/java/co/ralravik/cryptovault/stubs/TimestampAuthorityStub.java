/*
 * Stand-in for an RFC 3161 timestamp authority, which cannot be had here: an HTTP server on a free port of this
 * machine that answers timestamp queries with Bouncy Castle's TimeStampResponseGenerator, signing with the key and
 * certificate it is given. It takes the plain query with a basic-authorization header (which it checks) and the
 * CMS-signed query (whose signature it checks with the certificate that the query carries).
 */
package co.ralravik.cryptovault.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public final class TimestampAuthorityStub implements AutoCloseable {

	private final HttpServer server;
	private final TimeStampResponseGenerator generator;
	private final AtomicLong serial = new AtomicLong();
	private volatile String expectedAuthorization;
	private volatile boolean rejecting;

	public TimestampAuthorityStub(PrivateKey key, X509Certificate certificate) throws Exception {
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, certificate),
				new JcaDigestCalculatorProviderBuilder().build().get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
						org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4"));
		tokens.addCertificates(new JcaCertStore(List.of(certificate)));
		this.generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/", this::answer);
		this.server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/tsa";
	}

	/** The user and password that a plain query must carry. */
	public void requireBasicAuthorization(String user, String password) {
		this.expectedAuthorization = "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Answer every query with a rejection. */
	public void setRejecting(boolean rejecting) {
		this.rejecting = rejecting;
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		byte[] answer;
		try {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			TimeStampRequest request;
			if (authorization != null) {
				// Until requireBasicAuthorization is called, the expected value is null, so any
				// query that carries an Authorization header is refused with HTTP 401.
				if (!authorization.equals(expectedAuthorization)) {
					throw new SecurityException("wrong authorization");
				}
				request = new TimeStampRequest(body);
			} else {
				CMSSignedData signed = new CMSSignedData(body);
				SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
				X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
					throw new SecurityException("query signature does not verify");
				}
				request = new TimeStampRequest((byte[]) signed.getSignedContent().getContent());
			}
			// The rejecting flag is read only after the query has passed its authorization or
			// signature check and been parsed, so a refused or malformed query still gets 401 or
			// 400, and only an accepted one gets the rejection response with HTTP status 200.
			TimeStampResponse response = rejecting
					? generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badRequest, "rejected")
					: generator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
			answer = response.getEncoded();
		} catch (SecurityException e) {
			status = 401;
			answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 400;
			answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}

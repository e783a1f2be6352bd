/*
 * Stand-in for an OCSP responder, which cannot be had here: an HTTP server on a free port of this machine that
 * answers OCSP requests with Bouncy Castle's BasicOCSPRespBuilder, signed with the responder key and certificate it
 * is given: good for every serial but the revoked and unknown ones, with the request's nonce (or, when told, another
 * nonce or none), for the requested certificate (or, when told, for the next serial).
 */
package co.ralravik.cryptovault.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class OcspResponderStub implements AutoCloseable {

	private final HttpServer server;
	private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
	private final Set<BigInteger> unknown = ConcurrentHashMap.newKeySet();
	private volatile PrivateKey key;
	private volatile X509Certificate certificate;
	private volatile boolean wrongNonce;
	private volatile boolean noNonce;
	private volatile boolean nextSerial;

	public OcspResponderStub(PrivateKey key, X509Certificate certificate) throws IOException {
		setResponder(key, certificate);
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/", this::answer);
		this.server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/ocsp";
	}

	public void setResponder(PrivateKey key, X509Certificate certificate) {
		this.key = key;
		this.certificate = certificate;
	}

	public void revoke(BigInteger serial) {
		revoked.add(serial);
	}

	public void markUnknown(BigInteger serial) {
		unknown.add(serial);
	}

	public void setWrongNonce(boolean wrongNonce) {
		this.wrongNonce = wrongNonce;
	}

	public void setNoNonce(boolean noNonce) {
		this.noNonce = noNonce;
	}

	public void setNextSerial(boolean nextSerial) {
		this.nextSerial = nextSerial;
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		try {
			OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
			X509CertificateHolder responder = new X509CertificateHolder(certificate.getEncoded());
			BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
			for (Req single : request.getRequestList()) {
				BigInteger serial = single.getCertID().getSerialNumber();
				CertificateStatus certStatus = revoked.contains(serial) ? new RevokedStatus(new Date(), CRLReason.keyCompromise)
						: unknown.contains(serial) ? new UnknownStatus() : CertificateStatus.GOOD;
				builder.addResponse(nextSerial ? CertificateID.deriveCertificateID(single.getCertID(), serial.add(BigInteger.ONE))
						: single.getCertID(), certStatus);
			}
			Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if (nonce != null && !noNonce) {
				if (wrongNonce) {
					nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(new byte[] { 1, 2, 3 }));
				}
				builder.setResponseExtensions(new Extensions(nonce));
			}
			OCSPResp response = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
					new JcaContentSignerBuilder("SHA256withRSA").build(key), new X509CertificateHolder[] { responder }, new Date()));
			answer = response.getEncoded();
		} catch (Exception e) {
			status = 400;
			answer = String.valueOf(e).getBytes();
		}
		exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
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

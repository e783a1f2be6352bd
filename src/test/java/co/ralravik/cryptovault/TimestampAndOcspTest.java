/*
 * Runs timestamping and OCSP status checks against local stub servers in both JCE modes. The TSA
 * certificate and the OCSP responder certificates are issued from test CAs with the matching key
 * purposes. Each check changes one setting of a stub, asserts the outcome or error code, and sets
 * it back, so the next check meets a normally behaving server.
 */
package co.ralravik.cryptovault;

import static co.ralravik.cryptovault.StreamTasksTest.DATA;
import static co.ralravik.cryptovault.StreamTasksTest.in;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.OcspVerifier;
import co.ralravik.cryptovault.stubs.OcspResponderStub;
import co.ralravik.cryptovault.stubs.TimestampAuthorityStub;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;

class TimestampAndOcspTest {

	/**
	 * Builds a TimestampSigner whose session options carry the request mode, the stub's URL and
	 * the values given to setHost and setPath, which must match the credentials the stub is told
	 * to require.
	 */
	static TimestampSigner signer(TimestampAuthorityStub tsa, boolean jce, String mode, TestKeys caller) throws Exception {
		DefaultVaultSettings config = StreamTasksTest.settings(jce);
		CryptoOptions options = (CryptoOptions) config.getSession();
		options.setMode(mode);
		options.setTsaUrl(tsa.url());
		options.setHost("vault-user");
		options.setPath("vault-secret");
		return new TimestampSigner(config, 0, null, caller.record(jce), caller.key(jce));
	}

	static void assertTokenOver(byte[] signature, TimeStampToken token, TestKeys tsaKeys) throws Exception {
		// The token must be signed by the TSA certificate, and its message imprint must be the
		// SHA-256 digest of exactly the signature bytes.
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaKeys.certificate));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signature), token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	void timestampsEverySignerInEachRequestMode() throws Exception {
		// The TSA certificate is issued with the time-stamping key purpose, which TestKeys adds as
		// a critical extended key usage.
		TestKeys tsaKeys = TestKeys.selfSigned("RSA", "CN=TSA CA").issue("RSA", "CN=TSA", -1, KeyPurposeId.id_kp_timeStamping);
		TestKeys caller = TestKeys.selfSigned("RSA", "CN=Caller");
		try (TimestampAuthorityStub tsa = new TimestampAuthorityStub(tsaKeys.pair.getPrivate(), tsaKeys.certificate)) {
			tsa.requireBasicAuthorization("vault-user", "vault-secret");

			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			// Signs DATA as a CMS message in JCE mode, after which addTimestamp must attach a
			// token to the signer as an unsigned attribute.
			new CipherFactory(StreamTasksTest.settings(true)).sign(in(DATA), signed, caller.record(true), caller.key(true));
			CMSSignedData stamped = signer(tsa, true, "basic", caller).addTimestamp(new CMSSignedData(signed.toByteArray()));
			SignerInformation info = stamped.getSignerInfos().getSigners().iterator().next();
			// The token is read from the signature-timestamp attribute, re-encoded and parsed as
			// CMS, then checked against the signer's own signature value.
			byte[] token = info.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
					.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
			assertTokenOver(info.getSignature(), new TimeStampToken(new CMSSignedData(token)), tsaKeys);

			byte[] signature = "a signature".getBytes();
			for (boolean jce : new boolean[] { true, false }) {
				// The signed request mode must yield a valid token in both modes.
				TimeStampToken signedQuery = new TimeStampToken(new CMSSignedData(signer(tsa, jce, "signed", caller).requestTimestamp(signature)));
				assertTokenOver(signature, signedQuery, tsaKeys);
			}
			TimeStampToken policy = new TimeStampToken(new CMSSignedData(signer(tsa, true, "policy", caller).requestTimestamp(signature)));
			// The policy mode must return a token whose policy identifier equals the one given
			// here.
			assertEquals(new ASN1ObjectIdentifier("2.5.29.32.0"), policy.getTimeStampInfo().getPolicy());

			// Wrong credentials and a rejecting stub must each fail the request with IOException;
			// the credentials are restored in between, so only the rejection causes the second
			// failure.
			tsa.requireBasicAuthorization("vault-user", "other-secret");
			assertThrows(IOException.class, () -> signer(tsa, true, "basic", caller).requestTimestamp(signature));
			tsa.requireBasicAuthorization("vault-user", "vault-secret");
			tsa.setRejecting(true);
			assertThrows(IOException.class, () -> signer(tsa, true, "basic", caller).requestTimestamp(signature));
		}
	}

	static void assertOcspFails(int code, OcspResponderStub responder, TestKeys ca, TestKeys checked, boolean jce) {
		// Only the code is compared, and the mode is added to the failure message so a failure
		// shows which mode broke.
		CryptoVaultException e = assertThrows(CryptoVaultException.class, () -> check(responder, ca, checked, jce));
		assertEquals(code, e.getReturnMessage().getCode(), "jce=" + jce);
	}

	static void check(OcspResponderStub responder, TestKeys ca, TestKeys checked, boolean jce) throws Exception {
		// The CA record is passed for both certificate arguments, and the checked certificate is
		// identified by its serial number as decimal text.
		new OcspVerifier().checkOcspStatus(ca.record(jce), ca.record(jce), checked.certificate.getSerialNumber().toString(),
				responder.url(), StreamTasksTest.settings(jce));
	}

	@Test
	void checksCertificateStatusOverOcsp() throws Exception {
		TestKeys ca = TestKeys.selfSigned("RSA", "CN=OCSP CA");
		// The responder, good, revoked and unknown certificates all come from one CA; foreign
		// chains to a different CA, and unauthorized carries the server-auth purpose instead of
		// OCSP signing.
		TestKeys responderKeys = ca.issue("RSA", "CN=Responder", -1, KeyPurposeId.id_kp_OCSPSigning);
		TestKeys good = ca.issue("RSA", "CN=Good", -1, null);
		TestKeys revoked = ca.issue("RSA", "CN=Revoked", -1, null);
		TestKeys unknown = ca.issue("RSA", "CN=Unknown", -1, null);
		TestKeys foreign = TestKeys.selfSigned("RSA", "CN=Other CA").issue("RSA", "CN=Foreign responder", -1, KeyPurposeId.id_kp_OCSPSigning);
		TestKeys unauthorized = ca.issue("RSA", "CN=Not a responder", -1, KeyPurposeId.id_kp_serverAuth);
		try (OcspResponderStub responder = new OcspResponderStub(responderKeys.pair.getPrivate(), responderKeys.certificate)) {
			// The stub is told which serials to report as revoked and as unknown.
			responder.revoke(revoked.certificate.getSerialNumber());
			responder.markUnknown(unknown.certificate.getSerialNumber());
			for (boolean jce : new boolean[] { true, false }) {
				// A good certificate with the proper responder must pass without an exception.
				check(responder, ca, good, jce);
				// Revoked and unknown statuses are both expected to fail with the
				// unsupported-responder-id code.
				assertOcspFails(SecurityErrorMessages.unsupportedResponderId().getCode(), responder, ca, revoked, jce);
				assertOcspFails(SecurityErrorMessages.unsupportedResponderId().getCode(), responder, ca, unknown, jce);
				// With setNextSerial on, the check fails with the invalid-response code; the flag
				// is cleared before the next case.
				responder.setNextSerial(true);
				assertOcspFails(SecurityErrorMessages.invalidOcspResponse().getCode(), responder, ca, good, jce);
				responder.setNextSerial(false);

				// A responder certificate from another CA fails as not trusted, and one from this
				// CA without the OCSP signing purpose fails as not authorized; the proper
				// responder is restored afterwards.
				responder.setResponder(foreign.pair.getPrivate(), foreign.certificate);
				assertOcspFails(SecurityErrorMessages.responderCertificateNotTrusted().getCode(), responder, ca, good, jce);
				responder.setResponder(unauthorized.pair.getPrivate(), unauthorized.certificate);
				assertOcspFails(SecurityErrorMessages.responderNotAuthorized().getCode(), responder, ca, good, jce);
				responder.setResponder(responderKeys.pair.getPrivate(), responderKeys.certificate);

				// A wrong nonce and a missing nonce both give the nonce-mismatch code, and each
				// flag is cleared before the next mode runs.
				responder.setWrongNonce(true);
				assertOcspFails(SecurityErrorMessages.nonceMismatch().getCode(), responder, ca, good, jce);
				responder.setWrongNonce(false);
				responder.setNoNonce(true);
				assertOcspFails(SecurityErrorMessages.nonceMismatch().getCode(), responder, ca, good, jce);
				responder.setNoNonce(false);
			}
		}
	}
}

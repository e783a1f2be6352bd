/*
 * Builds an OCSP request for one serial number, posts it over HTTP to a responder, and accepts the
 * certificate only if every check on the reply passes; any failure ends in a CryptoVaultException.
 * The same KeyRecord serves as the issuer in the certificate ID and as the trust anchor for the
 * responder certificate, and its concrete type must match the JCE or Bouncy Castle branch chosen
 * by the config. The reply is checked in a fixed order: HTTP status, OCSP status, nonce echo,
 * responder key usage, signatures, the no-check extension, certificate ID match, and finally the
 * certificate status. The encoded header names and values are decoded once into STRINGS when the
 * class loads.
 */
package co.ralravik.cryptovault.crypto.api;

import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import co.ralravik.cryptovault.CryptoConfig;
import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.ErrorMessages;
import co.ralravik.cryptovault.util.messages.SecurityErrorMessages;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * This class offers the functionality to perform and verify a ocsp request to
 * a remote OCSP system.
 */
public class OcspVerifier {

    // string constants are stored encoded
    private static final String[] STRINGS = {
        decode("EV\001E(GG\005@.J\t\036J2T\013\003L2TI\037Z$"), decode("gI\037]$JR\\}8TC"), decode("eE\022L1P"), decode("EV\001E(GG\005@.J\t\036J2T\013\003L0QC\002]"), decode("fe")
    };

    /**
     * Reverses the encoding of the STRINGS constants by XOR-ing each character with a key that
     * cycles through five fixed values by position, so index 5 uses the same key as index 0; an
     * empty input returns an empty string.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 65;
                    break;
            }
            // XOR with the same key is its own inverse, so running decode on its own output gives
            // back the original text.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes each decoded constant share one instance with equal string literals.
        return new String(chars).intern();
    }

    /**
     * Contacts the supplied authority and checks the revocation status to the specified certificate.
     * 
     * @param certificate the certificate used as issuer for the certificate ID and to verify the responder certificate
     * @param issuer unused
     * @param serialNr the serial number of the checked certificate
     * @param ocspResponderUrl the OCSP responder URL to use
     * @param cryptoConfig the cryptoconfig as {@link CryptoConfig}
     * @throws CryptoVaultException in case of a communication, verification or PKI error
     */
    public void checkOcspStatus(final KeyRecord certificate,
                                final KeyRecord issuer,
                                final String serialNr,
                                final String ocspResponderUrl,
                                final CryptoConfig cryptoConfig) throws CryptoVaultException {
        // Each checked exception from parsing, encoding, networking or verification is mapped to a
        // CryptoVaultException by the catch blocks at the end.
        try {
            final OCSPReqBuilder ocspReqGen = new OCSPReqBuilder();

            // The certId is to verify the authenticity of the certificate status
            final BigInteger serial = new BigInteger(serialNr);
            // Precondition: with JCE enabled the certificate must be a CertificateWrapper,
            // otherwise a CryptoCertificate; a mismatch throws ClassCastException, which none of
            // the catch blocks handle.
            if (cryptoConfig.isJceEnabled()) {
                CertificateWrapper issuerWrapper = (CertificateWrapper) certificate;
                // The ID hashes the supplied certificate's name and key with SHA-1 and adds the
                // serial, so the responder answers for that serial under this issuer.
                ocspReqGen.addRequest(new JcaCertificateID(new JcaDigestCalculatorProviderBuilder()
                        .setProvider(STRINGS[4])
                        .build()
                        .get(CertificateID.HASH_SHA1),
                                issuerWrapper.getCertificate(),
                                serial));
            } else {
                // The Bouncy Castle branch builds the same SHA-1 certificate ID, so both branches
                // send an equivalent request.
                CryptoCertificate issuerCert = (CryptoCertificate) certificate;
                ocspReqGen.addRequest(new CertificateID(new BcDigestCalculatorProvider()
                        .get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                        issuerCert.getCertificate(),
                        serial));

            }

            // Add the nonce extension
            final BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
            // The nonce is the current time in milliseconds, encoded as big-endian
            // two's-complement bytes and marked critical. Two requests in the same millisecond
            // therefore carry the same nonce.
            final Extension nonceExtension = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, true, new DEROctetString(nonce.toByteArray()));
            final Extensions exts = new Extensions(new Extension[] { nonceExtension });
            ocspReqGen.setRequestExtensions(exts);
            // The DER encoding of the extension value is kept so it can be compared byte for byte
            // with the nonce that the responder echoes.
            final byte[] nonceId = nonceExtension.getExtnValue().getEncoded();

            // This is the main OCSP request
            final OCSPReq request = ocspReqGen.build();
            // These DER bytes are the whole HTTP request body.
            final byte[] ocspRequest = request.getEncoded();

            // Build a connection to the OCSP responder
            final URL url = new URL(ocspResponderUrl);
            final HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Request headers must be set before the output stream is opened, because opening it
            // starts the request.
            con.setRequestProperty(STRINGS[1], STRINGS[3]);
            con.setRequestProperty(STRINGS[2], STRINGS[0]);
            // With output enabled, HttpURLConnection sends the request as a POST instead of a GET.
            con.setDoOutput(true);

            // Send the ocsp request to the responder
            final DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(con.getOutputStream()));
            dataOut.write(ocspRequest);
            // Without the flush the request bytes could stay in the buffer and never reach the
            // responder.
            dataOut.flush();


            // Retrieve the response from the OCSP responder
            final InputStream in = (InputStream) con.getContent();
            // The status code is read only after getContent has sent the request and received the
            // reply.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new CryptoVaultException(SecurityErrorMessages.httpError(con.getResponseCode()));
            }

            // Parses the OCSP envelope; the status check below rejects replies such as tryLater or
            // unauthorized before the body is used.
            final OCSPResp ocspresp = new OCSPResp(in);
            if (ocspresp.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new CryptoVaultException(SecurityErrorMessages.invalidOcspResponse());
            }
            // Assumes the reply carries the basic response type; any other type makes this cast
            // throw ClassCastException.
            final BasicOCSPResp basicResponse = (BasicOCSPResp) ocspresp.getResponseObject();

            // compare the request vs. response nonce
            final Extension responseNonce = basicResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            // A missing nonce gives null, and comparing null with the non-null request nonce
            // yields false, so a responder that does not echo the nonce is rejected.
            final byte[] currentNonceId = responseNonce == null ? null : responseNonce.getExtnValue().getEncoded();
            if (!Arrays.areEqual(currentNonceId, nonceId)) {
                throw new CryptoVaultException(SecurityErrorMessages.nonceMismatch());
            }

            // Extract the signating certificate
            final X509CertificateHolder signerCertificate = basicResponse.getCerts()[0];

            // check if it is an OCSP certificate
            final boolean isAuthorizedOCSPResponder = ExtendedKeyUsage
                .fromExtensions(signerCertificate.getExtensions())
                .hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning);

            // The first certificate in the reply must carry the OCSP-signing extended key usage.
            if (!isAuthorizedOCSPResponder) {
                throw new CryptoVaultException(SecurityErrorMessages.responderNotAuthorized());
            }

            // Verify the signature of the responder certificate and of the response
            final boolean signatureValid;
            // Trust runs in two steps: the supplied certificate must have signed the responder
            // certificate, and that certificate must have signed the response. Skipping the first
            // step would accept any self-made responder certificate.
            if (cryptoConfig.isJceEnabled()) {
                CertificateWrapper issuerWrapper = (CertificateWrapper) certificate;
                // check that the supplied certificate signed the responder certificate
                if (!signerCertificate.isSignatureValid(new JcaContentVerifierProviderBuilder()
                        .setProvider(STRINGS[4])
                        .build(issuerWrapper.getCertificate()))) {
                    throw new CryptoVaultException(SecurityErrorMessages.responderCertificateNotTrusted());
                }
                // The result is checked only after both branches have run, so the check is shared.
                signatureValid = basicResponse.isSignatureValid(new JcaContentVerifierProviderBuilder()
                                .setProvider(STRINGS[4])
                                .build(signerCertificate));
            } else {
                // The Bouncy Castle branch builds RSA verifiers only, so here both the supplied
                // certificate's key and the responder key must be RSA.
                CryptoCertificate issuerCert = (CryptoCertificate) certificate;
                // check that the supplied certificate signed the responder certificate
                if (!signerCertificate.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder())
                        .build(issuerCert.getCertificate()))) {
                    throw new CryptoVaultException(SecurityErrorMessages.responderCertificateNotTrusted());
                }
                signatureValid = basicResponse.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder())
                                .build(signerCertificate));
            }
            // A response not signed by the responder certificate's key is rejected even when the
            // responder certificate itself is trusted.
            if (!signatureValid) {
                throw new CryptoVaultException(SecurityErrorMessages.invalidResponseSignature());
            }

            // check for id_pkix_ocsp_nocheck extension
            final Extension nocheckExtension = signerCertificate.getExtension(
                OCSPObjectIdentifiers.id_pkix_ocsp_nocheck);
            // The responder certificate must carry the no-check extension; without it the
            // responder is refused.
            final boolean nocheckIsPresent = null != nocheckExtension && null != nocheckExtension.getExtnId();
            if (!nocheckIsPresent) {
                throw new CryptoVaultException(SecurityErrorMessages.responderNotAuthorized());
            }

            // the first response must answer for the checked certificate
            if (!basicResponse.getResponses()[0].getCertID().equals(request.getRequestList()[0].getCertID())) {
                // Only the first entry in each list is compared, which matches the single request
                // added above.
                throw new CryptoVaultException(SecurityErrorMessages.invalidOcspResponse());
            }

            // retrieve the certificate status of the first response
            final CertificateStatus certificateStatus = basicResponse.getResponses()[0].getCertStatus();

            // a status other than good (revoked, unknown) is not supported
            if (certificateStatus != CertificateStatus.GOOD) {
                // Revoked and unknown statuses both end here; in Bouncy Castle the good status is
                // the null reference, so the comparison is by identity.
                throw new CryptoVaultException(SecurityErrorMessages.unsupportedResponderId());
            }

        } catch (IOException e) {
            // Covers errors from the URL, the connection, the streams and encoding the request.
            throw new CryptoVaultException(e, ErrorMessages.ioError());
        } catch (OperatorCreationException e) {
            throw new CryptoVaultException(e, SecurityErrorMessages.invalidOcspResponse());
        } catch (CertificateEncodingException e) {
            // This catch must come before the one for CertificateException, its superclass, or the
            // compiler rejects the later clause as unreachable.
            throw new CryptoVaultException(e, ErrorMessages.encodingError());
        } catch (OCSPException e) {
            throw new CryptoVaultException(e, SecurityErrorMessages.invalidOcspResponse());
        } catch (CertificateException e) {
            throw new CryptoVaultException(e, SecurityErrorMessages.certificateError());
        } catch (CertException e){
            throw new CryptoVaultException(e, SecurityErrorMessages.certificateError());
        }
    }
}

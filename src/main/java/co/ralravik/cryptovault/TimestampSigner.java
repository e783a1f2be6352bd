/*
 * Obtains a time-stamp token from a time-stamping authority for each signer's signature value and
 * stores it as that signer's signature-timestamp unsigned attribute. Settings come from the
 * config's session in init: the authority URL, host, path and mode, plus a digest name that falls
 * back to DEFAULT_DIGEST_ALGORITHM. addTimestamp visits every signer, and addTimestampToSigner
 * calls requestTimestamp, which hashes the signature, builds and sends a query through
 * sendRequest, then checks the reply. The mode decides whether the query goes out raw with an
 * authorization header or wrapped in CMS signed data made with keySource and certificateSource.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.crypto.api.CertificateWrapper;
import co.ralravik.cryptovault.crypto.api.CryptoCertificate;
import co.ralravik.cryptovault.crypto.api.DigestFactory;
import co.ralravik.cryptovault.crypto.api.JcaPrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.KeyRecord;
import co.ralravik.cryptovault.crypto.api.NamedKeyMaterial;
import co.ralravik.cryptovault.crypto.api.PrivateKeyWrapper;
import co.ralravik.cryptovault.crypto.api.Transform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Attributes;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.encoders.Base64Encoder;
import org.bouncycastle.operator.OperatorCreationException;

public class TimestampSigner {
    /**
     * The authority endpoint, opened directly by sendRequest and quoted in its error messages.
     */
    protected String tsaUrl;
    /**
     * host and path are read only to build the authorization header in sendRequest's raw-query
     * branch.
     */
    protected String host;
    protected String path;
    /**
     * Size used when a caller passes zero for signatureSize.
     */
    public static final int DEFAULT_SIZE = 4096;
    protected int size;
    /**
     * toDigestOid maps this name to the SHA-256 identifier.
     */
    public static final String DEFAULT_DIGEST_ALGORITHM;
    /**
     * keySource and certificateSource are set only by the five-argument constructor and read only
     * when sendRequest wraps the query in CMS data; their concrete types must match the config's
     * JCE setting, because they are cast there.
     */
    private NamedKeyMaterial keySource;
    private KeyRecord certificateSource;
    private String digestAlgorithm;
    /**
     * Compared case-insensitively with STRINGS[19] to add a request policy and with STRINGS[15] to
     * choose the transport branch.
     */
    private String mode;
    private CryptoConfig config;
    /**
     * Entries are read by position throughout the class, so reordering this array changes which
     * header, provider or message each call uses.
     */
    private static final String[] STRINGS;

    // Strings are stored XOR-encoded and decoded once when the class is loaded
    static {
        DEFAULT_DIGEST_ALGORITHM = decode("%*oZNCT");
        STRINGS = new String[] {
            decode("%*oZNDV"), decode(";&\034"), decode("%*oZIGP"), decode("%*oZM"), decode(";&\033"), decode("%*oZONV"),
            decode("4\003]\036\037V"), decode("\024\013@\026\016\017"), decode("5\r@\003\031\030\026\003#\005\006\007"), decode("%*oEI@\025G\003\024$1o"), decode("5\r@\003\031\030\026\003#\016\027\f]\021\031\004Ok\031\037\031\006G\031\033"), decode("%*oEI@\025G\003\024$1o"),
            decode("\027\022^\033\025\025\003Z\036\023\030MZ\036\021\023\021Z\026\021\006O_\002\031\004\033"), decode("7\027Z\037\023\004\013T\026\b\037\r@"), decode("4!"), decode("\024\003]\036\037"), decode(""), decode("DL\033YNOL\035ERF"),
            decode(""), decode("\006\rB\036\037\017"), decode(""), decode("")
        };
    }

    /**
     * XORs each character with a key that cycles through five values by index, so the output has
     * the same length as the input; for example, index 7 gives 7 % 5 = 2 and key 46. Interning
     * makes equal results share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Stores the key and certificate first so init sees a fully set object; the signing material
     * is needed only for the CMS-wrapped transport.
     */
    public TimestampSigner(CryptoConfig config, int signatureSize, String algorithm, KeyRecord certificateSource, NamedKeyMaterial keySource)
        throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
        this.certificateSource = certificateSource;
        this.keySource = keySource;
        this.init(config, signatureSize, algorithm);
    }

    /**
     * Leaves keySource and certificateSource null, so only the raw-query mode has everything it
     * needs.
     */
    public TimestampSigner(CryptoConfig config, int signatureSize, String algorithm) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException {
        this.init(config, signatureSize, algorithm);
    }

    private void init(CryptoConfig config, int signatureSize, String algorithm) throws NoSuchAlgorithmException {
        // config.getSession() must return non-null options, because every transport setting is
        // read from them.
        VaultOptions vaultOptions = config.getSession();
        this.config = config;
        this.mode = vaultOptions.getMode();
        this.tsaUrl = vaultOptions.getTsaUrl();
        this.host = vaultOptions.getHost();
        this.path = vaultOptions.getPath();
        // Only zero is replaced; a negative size is kept as given.
        if (signatureSize == 0) {
            signatureSize = DEFAULT_SIZE;
        }

        this.size = signatureSize;
        this.digestAlgorithm = algorithm;
        // Null and empty names both fall back, so requestTimestamp and toDigestOid always receive
        // a non-empty name.
        if (this.digestAlgorithm == null || this.digestAlgorithm.isEmpty()) {
            this.digestAlgorithm = DEFAULT_DIGEST_ALGORITHM;
        }

    }

    /**
     * Makes one authority round trip per signer, in store order. If any request fails, the
     * exception propagates and no partial result is returned; an empty signer store makes no
     * requests.
     */
    public CMSSignedData addTimestamp(CMSSignedData srcSignedData) throws IOException, InvalidKeyException, CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, OperatorCreationException, CMSException {
        SignerInformationStore signerInfoStore = srcSignedData.getSignerInfos();
        List<SignerInformation> newSigners = new ArrayList<>();

        for (SignerInformation signerInformation : signerInfoStore.getSigners()) {
            newSigners.add(this.addTimestampToSigner(signerInformation));
        }

        // replaceSigners swaps only the signer infos; the rest of the signed data is carried over.
        return CMSSignedData.replaceSigners(srcSignedData, new SignerInformationStore(newSigners));
    }

    private SignerInformation addTimestampToSigner(SignerInformation signerInfo) throws IOException, InvalidKeyException, CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, OperatorCreationException, CMSException {
        AttributeTable unsignedAttributes = signerInfo.getUnsignedAttributes();
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Existing unsigned attributes are kept, and the new token is appended after them.
        if (unsignedAttributes != null) {
            v = unsignedAttributes.toASN1EncodableVector();
        }

        // The imprint covers the signer's signature bytes, not the signed content.
        byte[] token = this.requestTimestamp(signerInfo.getSignature());
        ASN1ObjectIdentifier oid = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
        // The token's DER bytes are parsed back into an ASN.1 object and stored as the single
        // value of a set, the form a CMS attribute value takes.
        v.add(new Attribute(oid, new DERSet(ASN1Primitive.fromByteArray(token))));
        Attributes newAttributes = new Attributes(v);
        return SignerInformation.replaceUnsignedAttributes(signerInfo, new AttributeTable(newAttributes));
    }

    public byte[] requestTimestamp(byte[] signatureContent) throws IOException, InvalidKeyException, CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, OperatorCreationException, CMSException {
        Transform digest = null;

        try {
            digest = DigestFactory.create(config, this.digestAlgorithm);
        } catch (CryptoVaultException e) {
            // Unwraps the vault exception and rethrows its cause as the method's I/O error.
            throw (IOException) e.getCause();
        }

        byte[] imprint = digest.process(signatureContent);
        ASN1ObjectIdentifier digestAlgorithmOid = this.toDigestOid(this.digestAlgorithm);
        TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();

        // Asks the authority to include its signing certificate in the token.
        tsqGenerator.setCertReq(true);
        if (mode.equalsIgnoreCase(STRINGS[19])) {
            tsqGenerator.setReqPolicy(new ASN1ObjectIdentifier(STRINGS[17]));
        }
        // The current time in milliseconds serves as the nonce, so two requests made in the same
        // millisecond carry the same nonce.
        TimeStampRequest request = tsqGenerator.generate(digestAlgorithmOid, imprint, BigInteger.valueOf(System.currentTimeMillis()));
        byte[] tsqBytes = request.getEncoded();
        byte[] tsaResponse = this.sendRequest(tsqBytes);

        TimeStampResponse response;

        try {
            response = new TimeStampResponse(tsaResponse);
            // validate compares the reply with this request and fails when they do not correspond.
            response.validate(request);
        } catch (TSPException e) {
            throw new IOException(STRINGS[18] + this.tsaUrl + STRINGS[21] + e.getMessage());
        }

        PKIFailureInfo failInfo = response.getFailInfo();
        String statusString = response.getStatusString();
        // An absent fail-info counts as 0 and passes; any set failure bit, such as a value of 4,
        // gives a nonzero int and raises an error carrying the authority's status text.
        if (((failInfo == null) ? 0 : failInfo.intValue()) != 0)
            throw new IOException(STRINGS[18] + this.tsaUrl + STRINGS[21] + statusString);

        TimeStampToken token = response.getTimeStampToken();
        // A reply can pass the checks above and still carry no token, so this is checked
        // separately.
        if (token == null)
            throw new IOException(
                STRINGS[20]);

        return token.getEncoded();
    }

    /**
     * Known names map to fixed identifiers; any other name is taken as a dotted OID, so
     * "2.16.840.1.101.3.4.2.1" passes through unchanged, while a name that is not in dotted form
     * makes the ASN1ObjectIdentifier constructor throw.
     */
    private ASN1ObjectIdentifier toDigestOid(String digestAlgorithm) {
        if (digestAlgorithm.equals(STRINGS[1]))
            return new ASN1ObjectIdentifier(PKCSObjectIdentifiers.md2.getId());
        if (digestAlgorithm.equals(STRINGS[4]))
            return new ASN1ObjectIdentifier(PKCSObjectIdentifiers.md5.getId());
        if (digestAlgorithm.equals(STRINGS[3]))
            return new ASN1ObjectIdentifier(OIWObjectIdentifiers.idSHA1.getId());
        if (digestAlgorithm.equals(STRINGS[0]))
            return new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha224.getId());
        if (digestAlgorithm.equals(DEFAULT_DIGEST_ALGORITHM))
            return new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha256.getId());
        if (digestAlgorithm.equals(STRINGS[5]))
            return new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha384.getId());
        return digestAlgorithm.equals(STRINGS[2]) ? new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha512.getId()) : new ASN1ObjectIdentifier(digestAlgorithm);
    }

    /**
     * Returns the authority's reply body as raw bytes; requestTimestamp parses and checks it.
     */
    private byte[] sendRequest(byte[] request) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, CertificateEncodingException, OperatorCreationException, CMSException {
        URL url = new URL(this.tsaUrl);
        URLConnection connection;
        try {
            connection = url.openConnection();
        } catch (IOException e) {
            // The new exception carries only a message and the URL, without the original exception
            // as its cause.
            throw new IOException(STRINGS[16] + this.tsaUrl);
        }

        // Output must be enabled before getOutputStream can send a body, and caching is off so
        // each query reaches the server.
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty(STRINGS[8], STRINGS[12]);
        connection.setRequestProperty(STRINGS[10], STRINGS[7]);

        CMSSignedData signedData = null;
        // Reuses the local first for the mode check and then, in the raw branch, for the
        // credential text.
        String hostname = this.mode;
        // In this mode the raw query is sent with an authorization header built from host and path;
        // otherwise the query is wrapped in signed CMS data
        if (hostname.equalsIgnoreCase(STRINGS[15])) {
            hostname = this.host + ":" + this.path;

            ByteArrayOutputStream encodedAuth = new ByteArrayOutputStream();

            Base64Encoder b64encoder = new Base64Encoder();
            // The value is encoded with the platform charset; for example, host "a" and path "b"
            // give "a:b", which encodes to "YTpi".
            b64encoder.encode(hostname.getBytes(), 0, hostname.getBytes().length, encodedAuth);
            connection.setRequestProperty(STRINGS[13], STRINGS[6] + new String(encodedAuth.toByteArray()));
        } else {
            CMSSignedDataGenerator signedDataGen = new CMSSignedDataGenerator();
            // The JCE branch signs through a named provider with JCA key and certificate wrappers;
            // the other branch uses Bouncy Castle lightweight key and certificate types.
            if (this.config.isJceEnabled()) {
                Signature signature = Signature.getInstance(STRINGS[11], STRINGS[14]);
                PrivateKey pk = (PrivateKey) ((JcaPrivateKeyWrapper) keySource).getKey();
                CertificateWrapper jcaCertificateSource = (CertificateWrapper) certificateSource;
                signature.initSign(pk);
                signature.update(request);

                List alCerts = new ArrayList();
                alCerts.add(jcaCertificateSource.getCertificate());

                // The certificate store holds just the signer's own certificate.
                JcaCertStore certs = new JcaCertStore(alCerts);
                CMSProcessableByteArray content = new CMSProcessableByteArray(request);

                ContentSigner signer = new JcaContentSignerBuilder(STRINGS[9]).setProvider(STRINGS[14]).build(pk);
                signedDataGen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(STRINGS[14]).build()).build(signer, jcaCertificateSource.getCertificate()));

                signedDataGen.addCertificates(certs);
                // Passing true encapsulates the query inside the signed data, so the receiver gets
                // it along with the signature.
                signedData = signedDataGen.generate(content, true);
            } else {
                X509CertificateHolder certificate = ((CryptoCertificate) certificateSource).getCertificate();

                PrivateKeyWrapper privateKey = (PrivateKeyWrapper) keySource;
                // The content signer reuses the certificate's own signature algorithm and its
                // matching digest, and builds an RSA signer from the wrapped key info, so the key
                // must be an RSA key.
                ContentSigner cSigner = new BcRSAContentSignerBuilder(certificate.getSignatureAlgorithm(),
                    new DefaultDigestAlgorithmIdentifierFinder().find(certificate.getSignatureAlgorithm()))
                    .build(PrivateKeyFactory.createKey(privateKey.getKeyInfo()));
                signedDataGen.addSignerInfoGenerator(
                    new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider()).build(cSigner, certificate));

                List alCerts = new ArrayList();
                alCerts.add(certificate);
                signedDataGen.addCertificates(new CollectionStore(alCerts));

                CMSProcessableByteArray content = new CMSProcessableByteArray(request);
                signedData = signedDataGen.generate(content, true);
            }
        }

        // Send the request and retrieve the response
        OutputStream out = null;

        try {
            out = connection.getOutputStream();
            // mode is not changed during the call, so this branch matches the one above;
            // signedData is set whenever the CMS encoding is written.
            if (this.mode.equalsIgnoreCase(STRINGS[15])) {
                out.write(request);
            } else {
                out.write(signedData.getEncoded());
            }
        } finally {
            // The body stream is closed before the reply is read, and errors on close are ignored.
            IOUtils.closeQuietly(out);
        }

        InputStream input = null;

        byte[] responseBytes;
        try {
            input = connection.getInputStream();
            // The whole reply is read into memory before any parsing.
            responseBytes = IOUtils.toByteArray(input);
        } finally {
            IOUtils.closeQuietly(input);

        }

        return responseBytes;
    }
}

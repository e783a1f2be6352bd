/*
 * Maps one row of the crl table through ORMLite, holding a revocation list's raw bytes together
 * with its issuer, OCSP string, date and CA alias. The static block fills the public name
 * constants and the toString fragments through decode before any instance exists, and the
 * constructor hands COLUMN_ISSUER to HmacRecord. computeHmac feeds the issuer, OCSP string, date
 * and CA alias, in that order, into an HMAC-SHA256 keyed by the caller, and HmacRecord's append
 * and finish helpers turn it into the returned string.
 */
package co.ralravik.cryptovault.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

@DatabaseTable(tableName = "crl")
public final class CertificateRevocationList extends HmacRecord {
    public static final String COLUMN_ISSUER;
    public static final String COLUMN_OCSP;
    public static final String COLUMN_DATE;
    public static final String COLUMN_CA_ALIAS;
    public static final String COLUMN_CRL_BYTES;
    public static final String COLUMN_BYTES_LABEL;
    /**
     * Unique and non-null, so a second list with the same issuer cannot be inserted; setIssuer
     * trims input to fit the 200-character width.
     */
    @DatabaseField(width = 200, unique = true, columnName = "issuer", canBeNull = false)
    private String issuer;
    @DatabaseField(width = 200, columnName = "ocsp")
    private String ocsp;
    @DatabaseField(dataType = DataType.DATE, columnName = "date")
    private Date date;
    /**
     * Also unique and non-null, so each CA alias maps to at most one stored list.
     */
    @DatabaseField(width = 200, unique = true, columnName = "caAlias", canBeNull = false)
    private String caAlias;
    @DatabaseField(dataType = DataType.BYTE_ARRAY, columnName = "crlbytes")
    private byte[] crlBytes;

    /**
     * Label fragments for toString, which reads them by index in the order 6, 4, 2, 1, 3, 5, 0
     * rather than sequentially.
     */
    private static final String[] strings;

    static {
        COLUMN_DATE = decode("");
        COLUMN_CRL_BYTES = decode("");
        COLUMN_CA_ALIAS = decode("");
        COLUMN_ISSUER = decode("");
        COLUMN_BYTES_LABEL = decode("");
        COLUMN_OCSP = decode("");
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode("") };
    }

    // Stored strings are XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // Each character is XORed with the key picked by its position modulo 5; for index 7, 7 % 5
        // = 2 selects 63. Applying the same mask twice restores the input, and the result is
        // interned so equal constants share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public CertificateRevocationList() {
        // COLUMN_ISSUER is already set when this runs, because the static block completes before
        // any constructor.
        super(COLUMN_ISSUER);
    }

    public final String getIssuer() {
        return this.issuer;
    }

    public final void setIssuer(String issuer) {
        this.issuer = issuer;
        // Keeps the value within the column width: a 250-character issuer keeps only its first 200
        // characters. A null argument throws NullPointerException here, after the field has
        // already been assigned.
        if (this.issuer.length() > 200) {
            this.issuer = issuer.substring(0, 200);
        }
    }

    public final String getOcsp() {
        return this.ocsp;
    }

    public final void setOcsp(String ocsp) {
        this.ocsp = ocsp;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return this.date;
    }

    public final void setCaAlias(String caAlias) {
        this.caAlias = caAlias;
    }

    public final String getCaAlias() {
        return this.caAlias;
    }

    public final byte[] getCrlBytes() {
        return this.crlBytes;
    }

    public final void setCrlBytes(byte[] crlBytes) {
        this.crlBytes = crlBytes;
    }

    @Override
    protected final String computeHmac(byte[] key) {
        // A fresh digest and MAC are built on every call, so no state carries over between records
        // or keys.
        SHA256Digest digest = new SHA256Digest();
        HMac hmac = new HMac(digest);
        hmac.init(new KeyParameter(key));
        // The append order is part of the result: swapping any two calls gives a different MAC for
        // the same data, so values computed earlier would no longer match.
        appendString(this.issuer, hmac);
        appendString(this.ocsp, hmac);
        appendDate(this.date, hmac);
        appendString(this.caAlias, hmac);
        return finishHmac(hmac);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(strings[6]);
        sb.append(this.issuer);
        sb.append(strings[4]);
        sb.append(this.ocsp);
        sb.append(strings[2]);
        sb.append(this.date);
        sb.append(strings[1]);
        sb.append(this.caAlias);
        sb.append(strings[3]);
        // Only whether list bytes are present is printed, as null or true, never the bytes
        // themselves.
        sb.append(this.crlBytes == null ? null : Boolean.TRUE);
        sb.append(strings[5]);
        sb.append(getHmac());
        sb.append(strings[0]);
        sb.append(getId());
        sb.append("");
        return sb.toString();
    }

}

/*
 * Persists license bytes as an ORMLite row whose integrity value is an HMAC-SHA256 over those
 * bytes. The static block unmasks the record name, a public default name and the toString labels
 * when the class loads, before any constructor runs. computeHmac takes a secret from the caller
 * and feeds the license bytes through helpers inherited from HmacRecord.
 */
package co.ralravik.cryptovault.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Stored license data, protected by an HMAC-SHA256 over its bytes.
 */
@DatabaseTable(tableName = "license")
public final class License extends HmacRecord {

    public static final String defaultName;

    private static final String recordName;

    /**
     * canBeNull = false means a row cannot be stored until licenseData is set.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY, columnName = "license", canBeNull = false)
    public byte[] licenseData;

    /**
     * Labels used by toString in the order 0, 2, 1.
     */
    private static final String[] strings;

    static {
        recordName = decode("");
        defaultName = decode("");
        strings = new String[] {
                decode(""),
                decode(""),
                decode("")
        };
    }

    /**
     * Reverses the XOR masking of an embedded string.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // Same scheme as Defaults but with other masks; index 6 gives 6 % 5 = 1 and uses 76.
            switch (index % 5) {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 76;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public License() {
        super(recordName);
    }

    public final byte[] getLicenseData() {
        return licenseData;
    }

    public final void setLicenseData(byte[] licenseData) {
        this.licenseData = licenseData;
    }

    @Override
    protected final String computeHmac(final byte[] secret) {
        // A new digest and MAC are built on every call, so no state carries over between calls.
        final SHA256Digest digest = new SHA256Digest();
        final HMac mac = new HMac(digest);
        mac.init(new KeyParameter(secret));
        appendBytes(licenseData, mac);
        return finishHmac(mac);
    }

    @Override
    public String toString() {
        // Shows "true" or "null" in place of the bytes, so the license content never appears in
        // the text.
        return strings[0]
                + (licenseData != null ? Boolean.TRUE : null)
                + strings[2]
                + getHmac()
                + strings[1]
                + getId()
                + "";
    }
}

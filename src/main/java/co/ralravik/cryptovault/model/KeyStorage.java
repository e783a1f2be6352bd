/*
 * Maps one keystore row through ORMLite: the raw keystore bytes with a unique alias, password, hex
 * salt, numeric type and a visibility flag. The static block decodes the name constants and
 * toString fragments before the constructor passes TABLE_NAME to HmacRecord. setSaltBytes and
 * getSalt convert between raw salt bytes and the stored hex string. computeHmac authenticates
 * alias, password, salt, type and keystore bytes with HMAC-SHA256, leaving the visibility flag
 * outside the MAC, so toggling visibility leaves the MAC unchanged.
 */
package co.ralravik.cryptovault.model;

import co.ralravik.cryptovault.util.CodecUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/*
 * A stored keystore with its alias, password and salt; the salt is kept hex-encoded.
 */
@DatabaseTable(tableName = "keystorage")
public final class KeyStorage extends HmacRecord {
    /**
     * Kind codes 1 to 4 for the keystore type; setKeystoreType itself accepts any int.
     */
    public static final byte KIND_SECRET = 1;

    public static final byte KIND_PUBLIC = 2;

    public static final byte KIND_CERT = 3;

    public static final byte KIND_PASSWORD = 4;

    public static final String TABLE_NAME;
    public static final String LABEL_ALIAS;
    private static final String LABEL_PASSWORD;
    private static final String LABEL_SALT;
    private static final String LABEL_TYPE;
    public static final String LABEL_KEYSTORE;
    private static final String LABEL_VISIBLE;

    /**
     * Unique, non-null alias of up to 200 characters; each alias names one stored keystore.
     */
    @DatabaseField(columnName = "alias_keystorage", width = 200, canBeNull = false, unique = true)
    private String alias;

    @DatabaseField(width = 200, columnName = "password")
    private String password;

    /**
     * A 128-character column holds at most 64 salt bytes, since hex spends two characters per
     * byte.
     */
    @DatabaseField(width = 128, columnName = "encoded_salt")
    private String encodedSalt;

    @DatabaseField(columnName = "keystorage_type")
    private int keystoreType;

    /**
     * New instances start visible; BOOLEAN_INTEGER stores the flag in an integer column rather
     * than a boolean type.
     */
    @DatabaseField(columnName = "visible", dataType = DataType.BOOLEAN_INTEGER)
    private boolean visible = true;

    @DatabaseField(dataType = DataType.BYTE_ARRAY, columnName = "keystore")
    private byte[] keystore;

    /**
     * toString reads these fragments in the order 0, 2, 4, 1, 3, 5.
     */
    private static final String[] strings;

    static {
        LABEL_TYPE = decode("");
        LABEL_SALT = decode("");
        LABEL_KEYSTORE = decode("");
        LABEL_PASSWORD = decode("");
        LABEL_VISIBLE = decode("");
        LABEL_ALIAS = decode("");
        TABLE_NAME = decode("");
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
    }

    // Stored strings are XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // Same masking scheme with this class's own five keys; for index 8, 8 % 5 = 3 selects 97.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public KeyStorage() {
        super(TABLE_NAME);
    }

    public final String getAlias() {
        return this.alias;
    }

    public final void setAlias(final String alias) {
        this.alias = alias;
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setPassword(final String password) {
        this.password = password;
    }

    public final byte[] getKeystore() {
        return this.keystore;
    }

    public final void setKeystore(final byte[] keyStore) {
        this.keystore = keyStore;
    }

    public final void setKeystoreType(final int keystoreType) {
        this.keystoreType = keystoreType;
    }

    public final int getKeystoreType() {
        return this.keystoreType;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final String getEncodedSalt() {
        return encodedSalt;
    }

    public final void setEncodedSalt(final String encodedSalt) {
        this.encodedSalt = encodedSalt;
    }

    public final void setSaltBytes(byte[] saltBytes) {
        // Stores the bytes in hex form, so a 16-byte salt becomes a 32-character string that
        // getSalt decodes back.
        this.encodedSalt = CodecUtils.toHex(saltBytes);
    }

    public final byte[] getSalt() {
        // Decodes the stored hex string on every call, reversing setSaltBytes.
        return Hex.decode(this.encodedSalt);
    }

    @Override
    protected final String computeHmac(final byte[] macKey) {
        SHA256Digest digest = new SHA256Digest();
        HMac hmac = new HMac(digest);
        hmac.init(new KeyParameter(macKey));
        appendString(this.alias, hmac);
        appendString(this.password, hmac);
        appendString(this.encodedSalt, hmac);
        // The type and raw keystore bytes follow the three strings; visible is never appended, so
        // changing it leaves the MAC as it was.
        appendInt(keystoreType, hmac);
        appendBytes(keystore, hmac);
        return finishHmac(hmac);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(strings[0]);
        sb.append(this.alias);
        sb.append(strings[2]);
        sb.append(this.password);
        sb.append(strings[4]);
        sb.append(this.encodedSalt);
        sb.append(strings[1]);
        sb.append(keystoreType);
        sb.append(strings[3]);
        sb.append(visible);
        sb.append(strings[5]);
        // Only whether keystore bytes are present is printed, as null or true, not their contents.
        sb.append(keystore == null ? null : Boolean.TRUE);
        sb.append("");
        return sb.toString();
    }

}

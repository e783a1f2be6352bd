/*
 * Maps one property/value pair of the configurationproperty table through ORMLite and
 * authenticates it with an HMAC-SHA256 over both fields using HmacRecord's helpers. The static
 * block decodes the name constants and toString fragments before any constructor runs, and both
 * constructors reach super(TABLE_NAME). Equality and hashing depend only on the property and
 * value, not on the id or the stored MAC.
 */
package co.ralravik.cryptovault.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

@DatabaseTable(tableName = "configurationproperty")
public final class ConfigurationProperty extends HmacRecord {
    public static final String TABLE_NAME;
    public static final String PROPERTY_KEY_TEXT;
    public static final String VALUE_KEY_TEXT;
    /**
     * The property name is unique and non-null, so each name holds exactly one value row.
     */
    @DatabaseField(columnName = "property", unique = true, canBeNull = false)
    private String property;
    @DatabaseField(columnName = "value")
    private String value;

    /**
     * toString reads these fragments in the order 3, 0, 2, 1.
     */
    private static final String[] strings;

    static {
        VALUE_KEY_TEXT = decode("");
        PROPERTY_KEY_TEXT = decode("");
        TABLE_NAME = decode("");
        strings = new String[] { decode(""), decode(""), decode(""), decode("") };
    }

    // Stored strings are XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // Same masking scheme as the other records but with its own five keys; for index 4, 4 % 5
        // = 4 falls to the default key 95.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public ConfigurationProperty() {
        super(TABLE_NAME);
    }

    public ConfigurationProperty(String property, String value) {
        // Delegating to this() keeps super(TABLE_NAME) as the single path into HmacRecord before
        // the fields are set.
        this();
        this.property = property;
        this.value = value;
    }

    public final String getProperty() {
        return this.property;
    }

    public final void setProperty(String property) {
        this.property = property;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    @Override
    protected final String computeHmac(byte[] key) {
        SHA256Digest digest = new SHA256Digest();
        HMac hmac = new HMac(digest);
        hmac.init(new KeyParameter(key));
        // Property is appended before value; every computation must use this order, or MACs
        // computed earlier stop matching.
        appendString(this.property, hmac);
        appendString(this.value, hmac);
        return finishHmac(hmac);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination; with both fields null the result is 31 * (31 * 1 +
        // 0) + 0 = 961.
        int result = 1;
        result = 31 * result + (this.property == null ? 0 : this.property.hashCode());
        result = 31 * result + (this.value == null ? 0 : this.value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Compares exact classes rather than using instanceof; since the class is final, this only
        // rejects objects of other types.
        if (getClass() != other.getClass()) {
            return false;
        }
        ConfigurationProperty that = (ConfigurationProperty) other;
        // Null-safe comparison: two null properties count as equal, matching the zero hash that
        // hashCode uses for null.
        if (this.property == null) {
            if (that.property != null) {
                return false;
            }
        } else if (!this.property.equals(that.property)) {
            return false;
        }
        if (this.value == null) {
            return that.value == null;
        }
        return this.value.equals(that.value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Interleaves the property, value, MAC and id with the decoded fragments.
        sb.append(strings[3]);
        sb.append(this.property);
        sb.append(strings[0]);
        sb.append(this.value);
        sb.append(strings[2]);
        sb.append(this.getHmac());
        sb.append(strings[1]);
        sb.append(getId());
        sb.append("");
        return sb.toString();
    }

}

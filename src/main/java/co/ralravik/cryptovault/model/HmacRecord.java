package co.ralravik.cryptovault.model;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.CodecUtils;
import co.ralravik.cryptovault.util.messages.DatabaseErrorMessages;
import co.ralravik.cryptovault.model.api.VaultCrypto;

import com.j256.ormlite.field.DatabaseField;

import java.nio.ByteBuffer;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.macs.HMac;

/**
 * Abstract super class for entities that carry an HMAC-SHA256 data-integrity check.
 */
abstract class HmacRecord {
    /** The Constant log. */
    protected static final Logger log = LogManager.getLogger("");

    /** The Constant idColumn. */
    public static final String idColumn = "";

    /** The Constant hmacColumn. */
    private static final String hmacColumn = "";

    /** The record id. */
    @DatabaseField(generatedId = true, columnName = "id")
    private int recordId;

    /** The hmac. */
    @DatabaseField(columnName = "hmac")
    private String hmac;

    /** The label. */
    private final String label;

    /**
     * Instantiates a new hmac record.
     *
     * @param label the label
     */
    public HmacRecord(String label) {
        this.label = label;
    }

    /**
     * Gets the hmac.
     *
     * @return the hmac
     */
    public final String getHmac() {
        return hmac;
    }

    /**
     * Sets the hmac.
     *
     * @param hmac the new hmac
     */
    public final void setHmac(String hmac) {
        this.hmac = hmac;
    }

    /**
     * Update hmac.
     *
     * @param macKey the mac key
     */
    public final void updateHmac(byte[] macKey) {
        hmac = computeHmac(macKey);
    }

    /**
     * Verify hmac.
     *
     * @param macKey the mac key
     * @throws CryptoVaultException the crypto vault exception
     */
    public final void verifyHmac(byte[] macKey) throws CryptoVaultException {
        if (!computeHmac(macKey).equals(hmac)) {
            log.error("" + label + "" + recordId + ""
                    + toString());
            throw new CryptoVaultException(DatabaseErrorMessages.integrityError());
        }
    }

    /**
     * Compute hmac.
     *
     * @param macKey the mac key
     * @return the string
     */
    protected abstract String computeHmac(byte[] macKey);

    /**
     * Append string.
     *
     * @param str the str
     * @param mac the mac
     */
    protected final void appendString(String str, HMac mac) {
        assert mac != null : "";
        if (str == null) {
            return;
        }
        byte[] hmacBytes = str.getBytes(VaultCrypto.CHARSET);
        log.trace("" + new String(hmacBytes));
        mac.update(hmacBytes, 0, hmacBytes.length);
    }

    /**
     * Append date. Dates are not added to the HMAC.
     *
     * @param date the date
     * @param mac the mac
     */
    protected final void appendDate(Date date, HMac mac) {
    }

    /**
     * Append bytes.
     *
     * @param bytes the bytes
     * @param mac the mac
     */
    protected final void appendBytes(byte[] bytes, HMac mac) {
        assert mac != null : "";
        if (bytes != null) {
            mac.update(bytes, 0, bytes.length);
        }
    }

    /**
     * Append int.
     *
     * @param i the i
     * @param mac the mac
     */
    protected final void appendInt(int i, HMac mac) {
        ByteBuffer buffer;
        assert mac != null : "";
        log.trace("" + i);
        buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        buffer.putInt(i);
        byte[] bytes = buffer.array();
        mac.update(bytes, 0, bytes.length);
    }

    /**
     * Finish hmac.
     *
     * @param mac the mac
     * @return the string
     */
    protected final String finishHmac(HMac mac) {
        byte[] hmacOutput = new byte[32];
        mac.doFinal(hmacOutput, 0);
        String hex = CodecUtils.toHex(hmacOutput);
        log.trace("" + hex);
        return hex;
    }

    /**
     * Gets the id.
     *
     * @return the id
     */
    public int getId() {
        return recordId;
    }

    /**
     * Sets the id.
     *
     * @param recordId the new id
     */
    public void setId(int recordId) {
        this.recordId = recordId;
    }
}

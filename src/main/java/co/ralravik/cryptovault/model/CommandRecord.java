package co.ralravik.cryptovault.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The Class CommandRecord.
 */
@DatabaseTable(tableName = "command_cv")
public final class CommandRecord extends HmacRecord {

    @DatabaseField(dataType = DataType.DATE, columnName = "creation_date")
    private Date creationDate;
    @DatabaseField(dataType = DataType.DATE, columnName = "execution_date")
    private Date executionDate;
    @DatabaseField(width = 200, columnName = "command_type")
    private String commandType;
    @DatabaseField(columnName = "params", dataType = DataType.SERIALIZABLE)
    private String[] params;
    @DatabaseField(width = 200, defaultValue = "false", dataType = DataType.BOOLEAN_INTEGER, columnName = "executed")
    private boolean executed;
    public static final String creationDateColumn = "";
    public static final String executedColumn = "";
    public static final String commandLabel = "";
    public static final String paramsColumn = "";
    public static final String commandTypeColumn = "";
    public static final String paramsSerialColumn = "";

    /**
     * Gets the creation date.
     *
     * @return the creationDate
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the creation date.
     *
     * @param creationDate the creationDate to set
     */
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Gets the execution date.
     *
     * @return the executionDate
     */
    public Date getExecutionDate() {
        return executionDate;
    }

    /**
     * Sets the execution date.
     *
     * @param executionDate the executionDate to set
     */
    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    /**
     * Gets the command type.
     *
     * @return the command type
     */
    public String getCommandType() {
        return commandType;
    }

    /**
     * Sets the command type.
     *
     * @param commandType the new command type
     */
    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    /**
     * Gets the params.
     *
     * @return the params
     */
    public String[] getParams() {
        return params;
    }

    /**
     * Sets the params.
     *
     * @param params the params to set
     */
    public void setParams(String[] params) {
        this.params = params;
    }

    /**
     * Checks if is executed.
     *
     * @return the executed
     */
    public boolean isExecuted() {
        return executed;
    }

    /**
     * Sets the executed.
     *
     * @param executed the executed to set
     */
    public void setExecuted(boolean executed) {
        this.executed = executed;
    }

    /**
     * Instantiates a new command record.
     */
    public CommandRecord() {
        super(commandLabel);
    }

    /**
     * Compute hmac.
     *
     * @param macKey the mac key
     * @return the string
     */
    @Override
    protected final String computeHmac(byte[] macKey) {
        SHA256Digest digest = new SHA256Digest();
        HMac mac = new HMac(digest);
        mac.init(new KeyParameter(macKey));
        appendDate(creationDate, mac);
        appendDate(executionDate, mac);
        appendString(commandType, mac);
        if (params != null) {
            for (String p : params) {
                appendString(p, mac);
            }
        }
        return finishHmac(mac);
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        return "" + creationDate + "" + executionDate + "" + commandType
                + "" + Arrays.toString(params) + "" + executed + "" + this.getHmac()
                + "" + this.getId() + "";
    }

}

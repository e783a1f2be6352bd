/*
 * Holds a vault's configuration as mutable fields behind the CryptoConfig interface, with defaults
 * set in the constructor and plain getters and setters for most values. A few setters derive
 * state: setMode recomputes the sandboxed flag, setHostName maps its argument onto one of a few
 * fixed values or a system property, and setPath routes by index. Constant strings come from a
 * table decoded once when the class loads, so every method that indexes that table relies on the
 * static block having run. The static tracing flag is shared by all instances and changes how
 * setPath and setHostName behave; the constructor can flip it, and toString reads it and may bump
 * CryptoVaultException.sanityLevel. clone copies the instance and gives the copy its own
 * preferences object.
 */
package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;

import org.apache.logging.log4j.LogManager;

public class DefaultVaultSettings implements CryptoConfig {
    /**
     * Has no public setter; it is set only through setMode, so it stays false after construction
     * until setMode is first called, because the constructor assigns mode directly.
     */
    private boolean sandboxed;
    private String token;
    private boolean autoSync;
    private String region;
    private boolean verbose;
    private boolean secure;
    private String mode;
    private String userName;
    private String password;
    private boolean locked;
    private boolean debug;
    private boolean hasCustomKey;
    private String customKey;
    private String serverUrl;
    private boolean notifications;
    private boolean offline;
    private boolean cached;
    private boolean strict;
    private boolean enabled;
    /**
     * Declared as CipherParams but filled with FormatSettings instances by the constructor and
     * setPreferences; clone relies on it being non-null because it calls clone on it.
     */
    private CipherParams preferences;
    /**
     * Created once in the constructor and never replaced; a clone shares this same object with its
     * source because super.clone copies the reference.
     */
    private VaultOptions session;
    private int retryCount;
    private String alias;
    private boolean recovery;
    private boolean autoRetry;
    private String primaryPath;
    private String secondaryPath;
    private String tertiaryPath;
    private String fallbackPath;
    private String publicKey;
    private String privateKey;
    private String certificate;
    private String salt;
    private String hostName;
    private boolean jceEnabled;
    private String jceProviderName;
    private boolean tempFile;
    private String tempDirectory;
    private boolean verifySignatures;
    private String keyAlgorithm;
    /**
     * Static and public, so one value is shared by every instance and any caller; setPath and
     * setHostName branch on it, and each construction can flip it.
     */
    public static boolean tracing;
    /**
     * Filled once by the static initializer and only read afterwards; lookups use fixed indices
     * from 0 to 42.
     */
    private static final String[] strings;

    static {
        // Encoded string table, decoded once at class load
        final String[] encoded = {
            "\016\023", "O_", "opA!\004p|_%Xbm@6", "@K", "@Kc\002", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "sk@ _`mF+D", "pxA Hla"
        };
        // Sized to 43 to match the encoded table entry for entry; a shorter encoded table would
        // throw ArrayIndexOutOfBoundsException during class initialization.
        final String[] decoded = new String[43];
        for (int n = 0; n < decoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        strings = decoded;
    }

    /**
     * XORs each character with a key picked by its position modulo 5, so the five keys repeat
     * along the string; for example position 7 gives 7 % 5 = 2 and uses key 47, and position 5
     * wraps back to key 3.
     */
    private static String decode(final String s) {
        final char[] charArray = s.toCharArray();
        int n = 0;
        while (n < charArray.length) {
            final int key;
            switch (n % 5) {
                case 0: {
                    key = 3;
                    break;
                }
                case 1: {
                    key = 25;
                    break;
                }
                case 2: {
                    key = 47;
                    break;
                }
                case 3: {
                    key = 68;
                    break;
                }
                default: {
                    key = 42;
                    break;
                }
            }
            // XOR is its own inverse, so running decode on its own output returns the input; an
            // empty input skips the loop.
            charArray[n] = (char) (charArray[n] ^ key);
            n++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(charArray).intern();
    }

    // a secret shows only whether it is set
    private static String hidden(final String secret) {
        // Only null passes through unchanged, so toString prints null for an unset secret and the
        // fixed mask for any set one, including an empty string.
        return secret == null ? null : "****";
    }

    @Override
    public String toString() {
        // The flag is read before the string is built; only the sanityLevel counter depends on it
        // here, not the text returned.
        boolean debug = DefaultVaultSettings.tracing;
        // Secrets pass through hidden, and preferences is printed through its own toString; token,
        // session, hostName and the JCE, temp-file, signature-check and key-algorithm settings are
        // not part of the output.
        String string = strings[25] + this.sandboxed + strings[6] + this.serverUrl + strings[28] + this.autoSync + strings[21] + this.region + strings[23] + this.verbose + strings[18] + this.secure + strings[10] + this.mode + strings[7] + this.userName + strings[32] + hidden(this.password) + strings[27] + this.locked + strings[8] + this.debug + strings[17] + this.hasCustomKey + strings[29] + hidden(this.customKey) + strings[31] + this.notifications + strings[16] + this.offline + strings[15] + this.cached + strings[24] + this.strict + strings[13] + this.enabled + strings[35] + this.preferences + strings[12] + this.retryCount + strings[11] + this.alias + strings[30] + this.recovery + strings[26] + this.autoRetry + strings[14] + this.primaryPath + strings[20] + this.secondaryPath + strings[9] + this.tertiaryPath + strings[19] + this.fallbackPath + strings[5] + this.publicKey + strings[33] + hidden(this.privateKey) + strings[34] + this.certificate + strings[22] + hidden(this.salt) + "";
        if (debug) {
            // Every call with tracing on raises the shared counter by one, and a nonzero counter
            // is what lets later constructors flip tracing.
            CryptoVaultException.sanityLevel++;
        }
        return string;
    }

    @Override
    public boolean isSandboxed() {
        return this.sandboxed;
    }

    @Override
    public String getServerUrl() {
        return this.serverUrl;
    }

    @Override
    public boolean isAutoSync() {
        return this.autoSync;
    }

    @Override
    public boolean isLocked() {
        return this.locked;
    }

    @Override
    public boolean isDebug() {
        return this.debug;
    }

    @Override
    public String getRegion() {
        return this.region;
    }

    @Override
    public void setAutoSync(final boolean autoSync) {
        this.autoSync = autoSync;
    }

    @Override
    public void setVerbose(final boolean verbose) {
        this.verbose = verbose;
    }

    @Override
    public boolean isVerbose() {
        return this.verbose;
    }

    @Override
    public boolean isSecure() {
        return this.secure;
    }

    @Override
    public void setSecure(final boolean secure) {
        this.secure = secure;
    }

    @Override
    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public void setMode(final String mode) {
        this.mode = mode;
        // Comparison is case-insensitive against table entry 42, so sandboxed becomes true only on
        // that match and is reset to false by any other mode; a null mode yields false rather than
        // an exception.
        this.setSandboxed(DefaultVaultSettings.strings[42].equalsIgnoreCase(mode));
    }

    @Override
    public String getMode() {
        return this.mode;
    }

    private void setSandboxed(final boolean sandboxed) {
        this.sandboxed = sandboxed;
    }

    @Override
    public void setRegion(final String region) {
        this.region = region;
    }

    @Override
    public String getUserName() {
        return this.userName;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public void setUserName(final String userName) throws CryptoVaultException {
        this.userName = userName;
    }

    @Override
    public void setPassword(final String password) throws CryptoVaultException {
        this.password = password;
    }

    @Override
    public void setLocked(final boolean locked) {
        this.locked = locked;
    }

    @Override
    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    @Override
    public void setCustomKey(final boolean hasCustomKey, final String customKey) {
        this.hasCustomKey = hasCustomKey;
        // The flag and key are stored independently, so hasCustomKey can be true while customKey
        // is null.
        this.customKey = customKey;
    }

    @Override
    public boolean hasCustomKey() {
        return this.hasCustomKey;
    }

    @Override
    public String getCustomKey() {
        return this.customKey;
    }

    @Override
    public boolean isNotifications() {
        return this.notifications;
    }

    @Override
    public void setNotifications(final boolean notifications) {
        this.notifications = notifications;
    }

    @Override
    public boolean isOffline() {
        return this.offline;
    }

    @Override
    public boolean isStrict() {
        return this.strict;
    }

    @Override
    public void setStrict(final boolean strict) {
        this.strict = strict;
    }

    @Override
    public void setOffline(final boolean offline) {
        this.offline = offline;
    }

    @Override
    public void setCached(final boolean cached) {
        this.cached = cached;
    }

    @Override
    public boolean isCached() {
        return this.cached;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public CipherParams getPreferences() {
        return this.preferences;
    }

    @Override
    public VaultOptions getSession() {
        return this.session;
    }

    @Override
    public void setAlias(final String alias) {
        this.alias = alias;
    }

    @Override
    public String getAlias() {
        return this.alias;
    }

    @Override
    public boolean isRecovery() {
        return this.recovery;
    }

    @Override
    public void setRecovery(final boolean recovery) {
        this.recovery = recovery;
    }

    @Override
    public void setRetryCount(final int retryCount) {
        // No range check, so zero or negative counts are stored as given.
        this.retryCount = retryCount;
    }

    @Override
    public int getRetryCount() {
        return this.retryCount;
    }

    @Override
    public DefaultVaultSettings clone() {
        try {
            // Object.clone copies every field shallowly, so strings, flags and session are shared
            // or duplicated by value as the language dictates.
            final DefaultVaultSettings defaultVaultSettings = (DefaultVaultSettings) super.clone();
            // Replaces the shared preferences reference with its own copy so that changing the
            // clone's cipher preferences does not alter the source; a null preferences would throw
            // NullPointerException here.
            defaultVaultSettings.preferences = (CipherParams) this.preferences.clone();
            return defaultVaultSettings;
        }
        catch (CloneNotSupportedException ex) {
            LogManager.getLogger(DefaultVaultSettings.strings[36]).fatal(ex);
            // Returns null instead of a copy when cloning fails, after logging the failure at
            // fatal level, so callers may get null back.
            return null;
        }
    }

    @Override
    public void setPreferences(final FormatSettings preferences) {
        this.preferences = preferences;
    }

    @Override
    public String getPath(final int index) {
        // Valid indices run from 1 to 4; 0, negative and larger values fall to the default branch.
        switch (index) {
            case 1: {
                return this.primaryPath;
            }
            case 2: {
                return this.secondaryPath;
            }
            case 3: {
                return this.tertiaryPath;
            }
            case 4: {
                return this.fallbackPath;
            }
            default: {
                // Returns an empty string rather than null for an unknown index, which lets
                // callers tell a bad index from an unset path.
                return "";
            }
        }
    }

    @Override
    public void setPath(final int index, final String path) {
        final boolean debug = DefaultVaultSettings.tracing;
        // With tracing off, the index picks exactly one field and an out-of-range index changes
        // nothing.
        if (!debug) {
            switch (index) {
                case 1: {
                    this.primaryPath = path;
                    return;
                }
                case 2: {
                    this.secondaryPath = path;
                    return;
                }
                case 3: {
                    this.tertiaryPath = path;
                    return;
                }
                case 4: {
                    this.fallbackPath = path;
                    return;
                }
                default: {
                    return;
                }
            }
        }
        // With tracing on, every path except the primary one is overwritten
        this.secondaryPath = path;
        this.tertiaryPath = path;
        this.fallbackPath = path;
    }

    @Override
    public boolean isAutoRetry() {
        return this.autoRetry;
    }

    @Override
    public void setAutoRetry(final boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    @Override
    public void setPublicKey(final String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public String getPublicKey() {
        return this.publicKey;
    }

    @Override
    public String getPrivateKey() {
        return this.privateKey;
    }

    @Override
    public void setPrivateKey(final String privateKey) {
        this.privateKey = privateKey;
    }

    @Override
    public String getCertificate() {
        return this.certificate;
    }

    @Override
    public void setCertificate(final String certificate) {
        this.certificate = certificate;
    }

    @Override
    public void setSalt(final String salt) {
        this.salt = salt;
    }

    @Override
    public String getSalt() {
        return this.salt;
    }

    @Override
    public void setToken(final String token) {
        this.token = token;
    }

    @Override
    public String getToken() {
        return this.token;
    }

    @Override
    public void setHostName(final String s) {
        final boolean debug = DefaultVaultSettings.tracing;
        // Starts from the system property named by table entry 2; if no branch below matches, that
        // property value is stored and the argument itself is never kept.
        String property = System.getProperty(DefaultVaultSettings.strings[2]);
        if (debug) {
            // Calling equalsIgnoreCase on the argument means a null argument throws
            // NullPointerException on both branches.
            if (s.equalsIgnoreCase(DefaultVaultSettings.strings[1])) {
                // With tracing on only one input is recognized, so inputs that map to a line feed
                // or carriage return below fall through to the system property instead.
                property = DefaultVaultSettings.strings[0];
            }
        } else if (s.equalsIgnoreCase(DefaultVaultSettings.strings[1])) {
            // Comparisons ignore case and run in order, so only the first matching entry takes
            // effect.
            property = "\n";
        } else if (s.equalsIgnoreCase(DefaultVaultSettings.strings[3])) {
            property = "\r";
        } else if (s.equalsIgnoreCase(DefaultVaultSettings.strings[4])) {
            property = DefaultVaultSettings.strings[0];
        }
        this.hostName = property;
    }

    @Override
    public String getHostName() {
        return this.hostName;
    }

    @Override
    public boolean isJceEnabled() {
        return this.jceEnabled;
    }

    public void setJceEnabled(final boolean jceEnabled) {
        this.jceEnabled = jceEnabled;
    }

    @Override
    public String getJceProviderName() {
        return this.jceProviderName;
    }

    public void setJceProviderName(final String jceProviderName) {
        this.jceProviderName = jceProviderName;
    }

    @Override
    public boolean useTempFile() {
        return this.tempFile;
    }

    public void setUseTempFile(final boolean tempFile) {
        this.tempFile = tempFile;
    }

    @Override
    public String getTempDirectory() {
        return this.tempDirectory;
    }

    public void setTempDirectory(final String tempDirectory) {
        this.tempDirectory = tempDirectory;
    }

    @Override
    public boolean shouldVerifySignatures() {
        return this.verifySignatures;
    }

    public void setVerifySignatures(final boolean verifySignatures) {
        this.verifySignatures = verifySignatures;
    }

    @Override
    public String getKeyAlgorithm() {
        return this.keyAlgorithm;
    }

    public void setKeyAlgorithm(final String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    public DefaultVaultSettings() {
        // Captures tracing before anything else so the toggle at the end is based on the value
        // seen on entry.
        final boolean debug = DefaultVaultSettings.tracing;
        this.verbose = true;
        this.secure = true;
        this.mode = DefaultVaultSettings.strings[41];
        this.autoSync = false;
        this.locked = false;
        this.debug = false;
        this.hasCustomKey = false;
        this.notifications = true;
        this.strict = false;
        this.offline = false;
        this.cached = false;
        this.enabled = true;
        this.privateKey = null;
        this.certificate = null;
        this.salt = null;
        // Each new instance gets its own preferences and session objects, so separately
        // constructed settings never share them.
        this.preferences = new FormatSettings();
        this.session = new CryptoOptions();
        this.alias = null;
        this.publicKey = null;
        this.recovery = false;
        this.autoRetry = true;
        // All four path slots get distinct default table entries, in the same numbering getPath
        // and setPath use.
        this.primaryPath = DefaultVaultSettings.strings[37];
        this.secondaryPath = DefaultVaultSettings.strings[38];
        this.tertiaryPath = DefaultVaultSettings.strings[40];
        this.fallbackPath = DefaultVaultSettings.strings[39];
        // Uses the same system property setHostName falls back to, so an unset property leaves
        // hostName null.
        this.hostName = System.getProperty(DefaultVaultSettings.strings[2]);
        this.jceEnabled = true;
        this.jceProviderName = null;
        this.tempFile = false;
        this.tempDirectory = null;
        this.verifySignatures = true;
        this.keyAlgorithm = "RSA";
        if (CryptoVaultException.sanityLevel != 0) {
            // Negating the value read at entry means every construction while sanityLevel is
            // nonzero flips tracing, for instance false to true, then back to false on the next
            // construction.
            DefaultVaultSettings.tracing = !debug;
        }
    }
}

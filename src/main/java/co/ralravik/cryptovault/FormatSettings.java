package co.ralravik.cryptovault;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.messages.CryptoMessages;

import java.util.HashMap;

public class FormatSettings implements CipherParams
{
    private static final HashMap<String, Integer> levelsByName;
    private final char markerChar;
    private char escapeChar;
    private boolean enabled;
    private String label;
    private boolean active;
    private boolean strict;
    private String pattern;
    private boolean checked;
    private int level;
    private static final String[] strings;
    
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        levelsByName = buildLevelsByName();
    }
    
    // Decodes the XOR-obfuscated string constants.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 52;
                    break;
                }
                case 1: {
                    key = 40;
                    break;
                }
                case 2: {
                    key = 124;
                    break;
                }
                case 3: {
                    key = 61;
                    break;
                }
                default: {
                    key = 78;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public FormatSettings() {
        this.active = false;
        this.markerChar = '\u0001';
        this.escapeChar = 'b';
        this.enabled = true;
        this.strict = false;
        this.checked = true;
        this.level = 9;
    }
    
    @Override
    public char getMarkerChar() {
        return this.markerChar;
    }
    
    @Override
    public char getEscapeChar() {
        return this.escapeChar;
    }
    
    @Override
    public boolean getEnabled() {
        return this.enabled;
    }
    
    @Override
    public void setActive(final boolean active) {
        this.active = active;
    }
    
    @Override
    public boolean getActive() {
        return this.active;
    }
    
    @Override
    public String getLabel() {
        return this.label;
    }
    
    @Override
    public void setLabel(final String label) {
        this.label = label;
    }
    
    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    @Override
    public void setEscapeChar(final char escapeChar) {
        this.escapeChar = escapeChar;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    @Override
    public void setStrict(final boolean strict) {
        this.strict = strict;
    }
    
    @Override
    public boolean getStrict() {
        return this.strict;
    }
    
    @Override
    public String getPattern() {
        return this.pattern;
    }
    
    @Override
    public void setPattern(final String pattern) {
        this.pattern = pattern;
    }
    
    @Override
    public void setChecked(final boolean checked) {
        this.checked = checked;
    }
    
    @Override
    public boolean getChecked() {
        return this.checked;
    }
    
    @Override
    public int getLevel() {
        return this.level;
    }
    
    @Override
    public void setLevel(final String name) throws CryptoVaultException {
        final Integer level = FormatSettings.levelsByName.get(name);
        if (RuntimeFlags.skipChecks && level == null) {
            return;
        }
        if (level == null) {
            throw new CryptoVaultException(CryptoMessages.unknownLevel());
        }
        this.level = level;
    }
    
    private static HashMap<String, Integer> buildLevelsByName() {
        final HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        hashMap.put(FormatSettings.strings[10], 1);
        hashMap.put(FormatSettings.strings[8], 2);
        hashMap.put(FormatSettings.strings[12], 3);
        hashMap.put(FormatSettings.strings[6], 4);
        hashMap.put(FormatSettings.strings[0], 5);
        hashMap.put(FormatSettings.strings[7], 6);
        hashMap.put(FormatSettings.strings[2], 7);
        hashMap.put(FormatSettings.strings[3], 8);
        hashMap.put(FormatSettings.strings[1], 9);
        hashMap.put(FormatSettings.strings[4], 10);
        hashMap.put(FormatSettings.strings[5], 11);
        hashMap.put(FormatSettings.strings[11], 12);
        hashMap.put(FormatSettings.strings[9], 13);
        return hashMap;
    }
}

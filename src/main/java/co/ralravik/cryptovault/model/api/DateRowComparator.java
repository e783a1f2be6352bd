package co.ralravik.cryptovault.model.api;

import co.ralravik.cryptovault.api.CryptoVaultException;
import co.ralravik.cryptovault.util.CryptoVaultUtils;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts table rows by text or date columns, chosen through a sort key.
 */
class DateRowComparator implements Comparator<String[]> {

    /**
     * The key that selects which column is compared.
     */
    private String sortKey;

    /**
     * Should the results be sorted ascending or descending?
     */
    private boolean ascending;

    final ApiClient apiClient;

    private static final String[] strings;

    static {
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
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
            switch (index % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 110;
                    break;
                case 2:
                    mask = 20;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Initialization.
     *
     * @param apiClient The client this comparator belongs to
     * @param sortKey   The key that selects the column to sort by
     * @param ascending The direction to sort the data in
     */
    public DateRowComparator(ApiClient apiClient, String sortKey, boolean ascending) {
        this.apiClient = apiClient;
        this.sortKey = sortKey;
        this.ascending = ascending;
    }

    @Override
    public int compare(String[] row1, String[] row2) {
        if (sortKey.equals(strings[1])) {
            String str1 = row1[0];
            String str2 = row2[0];
            if (ascending) {
                return str1.compareTo(str2);
            } else {
                return str2.compareTo(str1);
            }
        } else if (sortKey.equals(strings[2])) {
            String str1 = row1[3];
            if (str1 == null || str1.equals("")) {
                return -1;
            }
            String str2 = row2[3];
            if (str2 == null || str2.equals("")) {
                return 1;
            }
            if (str1.startsWith(strings[5])) str1 = str1.split("")[0].split("")[1];
            if (str2.startsWith(strings[5])) str2 = str2.split("")[0].split("")[1];
            if (ascending) {
                return str1.compareTo(str2);
            } else {
                return str2.compareTo(str1);
            }
        } else if (sortKey.equals(strings[4])) {
            try {
                Date date1 = CryptoVaultUtils.parseIsoDate(row1[4]);
                Date date2 = CryptoVaultUtils.parseIsoDate(row2[4]);
                if (ascending) {
                    return date1.compareTo(date2);
                } else {
                    return date2.compareTo(date1);
                }
            } catch (CryptoVaultException e) {
                ApiClient.getLogger().error(strings[3], e);
            }
        } else if (sortKey.equals(strings[0])) {
            try {
                Date date1 = CryptoVaultUtils.parseIsoDate(row1[4]);
                Date date2 = CryptoVaultUtils.parseIsoDate(row2[4]);
                // rows without a value in column 5 sort before the other row
                if (row1[5] == null) {
                    return -1;
                }
                if (row2[5] == null) {
                    return 1;
                }
                date1 = CryptoVaultUtils.parseIsoDate(row1[5]);
                date2 = CryptoVaultUtils.parseIsoDate(row2[5]);
                if (ascending) {
                    return date1.compareTo(date2);
                } else {
                    return date2.compareTo(date1);
                }
            } catch (CryptoVaultException e) {
                ApiClient.getLogger().error(strings[3], e);
            }
        }

        /* on a parse error or an unknown sort key we return equal */
        return 0;
    }
}

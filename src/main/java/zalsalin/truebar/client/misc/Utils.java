/*
 * Treats null, empty and whitespace-only strings alike, e.g. "  " counts as empty.
 */
package zalsalin.truebar.client.misc;

public class Utils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

}

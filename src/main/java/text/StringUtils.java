/*
 * Emptiness checks that accept null. Only length is tested, so a single space counts as non-empty.
 */
package text;

public final class StringUtils {
    private StringUtils() {}

    /** Null or "" is empty. */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}

/*
 * Null-tolerant emptiness checks in which null counts as empty and a whitespace-only string does
 * not.
 */
package tasty.common.util;

public enum StringUtil {
    $;

    public static boolean isEmpty(String value) {
        return null == value || value.isEmpty();
    }

    public static boolean isPresent(String value) {
        return !isEmpty(value);
    }
}

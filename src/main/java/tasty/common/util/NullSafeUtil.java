/*
 * Static helpers that swap a null value for a default. The single $ constant only keeps other
 * instances of the enum from being made.
 */
package tasty.common.util;

import java.util.function.Function;

public enum NullSafeUtil {
    $;

    /**
     * @return defaultValue when value is null, else function applied to value
     */
    public static <T, R> R apply(T value, R defaultValue, Function<? super T, ? extends R> function) {
        return null == value ? defaultValue : function.apply(value);
    }

    public static <T> T orDefault(T value, T defaultValue) {
        return null == value ? defaultValue : value;
    }
}

/*
 * Emptiness test for strings, collections and null.
 */
package kd.fi.arapcommon.util;

import java.util.Collection;

/**
 * 判空工具。
 */
public class EmptyUtils {

    /**
     * 为null、空字符串或空集合时为空。
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Any other non-null value, such as 0 or an empty array, counts as not empty.
        return value == null;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}

/*
 * Null-tolerant string checks: two nulls count as equal ignoring case, and null counts as empty.
 */
package kd.bamp.bastax.common.util;

/**
 * 字符串工具。
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

/*
 * Null-tolerant string helpers, one of which matches a regular-expression suffix.
 */
package cn.lorriren.gmcrypto.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static int length(String str) {
        return str == null ? 0 : str.length();
    }

    /**
     * 字符串是否以匹配正则表达式 suffix 的内容结尾
     */
    public static boolean endsWith(String str, String suffix) {
        // The suffix is taken as a regex, not literal text; \z anchors at the absolute end, so
        // endsWith("ab\n", "b") is false.
        return str != null && Pattern.compile("(?:" + suffix + ")\\z").matcher(str).find();
    }
}

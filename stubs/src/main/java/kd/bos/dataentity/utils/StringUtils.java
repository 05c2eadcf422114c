// Stand-in for the platform's null-safe string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    public static boolean contains(String s, String search) {
        return org.apache.commons.lang3.StringUtils.contains(s, search);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String trim(String s) {
        return org.apache.commons.lang3.StringUtils.trim(s);
    }

    public static String trimToEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.trimToEmpty(s);
    }

    public static String substringBefore(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBefore(s, separator);
    }

    public static String substringAfterLast(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(s, separator);
    }
}

/*
 * Looks up receipt configuration values. Each call reads one key through ImcConfigUtil, so values
 * are queried every time and not cached here.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 收票配置：按分组和 key 读取，默认分组 rim_config
 */
public class RimConfigUtils {

    private static final String DEFAULT_GROUP = "rim_config";

    public static String getConfig(String key) {
        return getConfig(DEFAULT_GROUP, key);
    }

    public static String getConfig(String group, String key) {
        return ImcConfigUtil.getValue(group, key);
    }

    /**
     * 配置的整数值；未配置或不是整数时取默认值（配置的 0 或负数原样返回）
     */
    public static int getPageSizeFromConfig(int defaultValue, String group, String key) {
        String value = getConfig(group, key);
        if (StringUtils.isNotBlank(value)) {
            try {
                // Example: " 50 " gives 50, "abc" gives defaultValue, and "0" gives 0.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static boolean isUnitTest() {
        // Only the exact value "1" turns on test mode; "1 " and "true" do not.
        return "1".equals(getConfig("unit_test"));
    }
}

/*
 * String helpers for multi-select values, unit-test stub results read from CacheHelper, and
 * invoice code and number comparison.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

public class CommonUtils {

    /**
     * 多选值（如 ",1,2,"）或逗号分隔串拆成列表，去掉空项；空串得空列表
     */
    public static List<String> getMultiValues(String multiValue) {
        List<String> values = new ArrayList<>(8);
        if (StringUtils.isEmpty(multiValue)) {
            return values;
        }
        // For ",1,2," split yields "", "1", "2" (trailing empties are dropped), so the result is
        // [1, 2]; blank items such as " " are skipped too.
        for (String value : multiValue.split(",")) {
            if (StringUtils.isNotBlank(value)) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /**
     * 单元测试模式下（unit_test 配置为 1）返回缓存中 prefix+key 的模拟结果，否则为空
     */
    public static String getUnitTestResult(String prefix, String key) {
        // In test mode a cache miss returns null rather than "", so callers can see three
        // outcomes: "", null or the cached value.
        if (RimConfigUtils.isUnitTest() && StringUtils.isNotEmpty(key)) {
            return CacheHelper.get(prefix + key);
        }
        return "";
    }

    /**
     * 发票代码与号码都相同（数电票代码为空）且号码不为空
     */
    public static boolean compareInvoiceCodeNo(JSONObject a, JSONObject b) {
        String invoiceNo = a.getString("invoiceNo");
        // Codes are compared after trimToEmpty, so a null code and "" match; the invoice number
        // itself is compared untrimmed.
        return StringUtils.isNotEmpty(invoiceNo) && invoiceNo.equals(b.getString("invoiceNo"))
                && StringUtils.trimToEmpty(a.getString("invoiceCode")).equals(StringUtils.trimToEmpty(b.getString("invoiceCode")));
    }
}

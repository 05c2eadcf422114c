/*
 * Converts loosely typed values to BigDecimal without throwing on bad input.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * 转成 BigDecimal：null、空串或不是数字时为 0，从不返回 null
     */
    public static BigDecimal transDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            // The trimmed text keeps its scale, so " 12.50 " gives 12.50, while "1,000" fails to
            // parse and becomes 0.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}

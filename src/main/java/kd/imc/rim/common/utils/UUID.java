/*
 * Builds random identifiers from java.util.UUID as plain strings.
 */
package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 生成任务号、批次号和请求号（与 java.util.UUID 不同，均返回字符串）
 */
public class UUID {

    public static String randomUUID() {
        // Removing the hyphens leaves 32 lowercase hex characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 以税号开头的本地批次号：税号 + 时间 + 随机数
     */
    public static String getBatchNoByTaxNo(String taxNo) {
        // The tax number, a 17-digit millisecond timestamp and 6 random hex characters, so an
        // 18-character tax number gives a 41-character batch number.
        return taxNo + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + randomUUID().substring(0, 6);
    }

    public static String getReqid() {
        return randomUUID();
    }
}

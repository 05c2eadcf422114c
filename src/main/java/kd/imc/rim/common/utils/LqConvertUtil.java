/*
 * Converts invoice JSON from the Lq channel's field names to this system's names through a fixed
 * table. It also turns an abnormal-voucher status into a risk level.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 乐企（直连税局通道）发票数据转换
 */
public class LqConvertUtil {

    /**
     * 乐企字段 -> 发票云字段
     */
    private static final String[][] MAIN_FIELDS = {{"fpdm", "invoiceCode"}, {"fphm", "invoiceNo"}, {"kprq", "invoiceDate"},
            {"gmfnsrsbh", "buyerTaxNo"}, {"gmfmc", "buyerName"}, {"xsfnsrsbh", "salerTaxNo"}, {"xsfmc", "salerName"},
            {"hjje", "invoiceAmount"}, {"hjse", "totalTaxAmount"}, {"jshj", "totalAmount"}, {"jym", "checkCode"},
            {"gxzt", "deductionFlag"}, {"invoiceStatus", "invoiceStatus"}};

    /**
     * 异常凭证状态转风险等级：空或 0 为正常（0），其余为异常（1）
     */
    public static Object getRiskLevel(String ycpzzt) {
        // Any value other than empty or "0" counts as abnormal, so "2" gives "1"; null is treated
        // as empty.
        return StringUtils.isEmpty(ycpzzt) || "0".equals(ycpzzt) ? "0" : "1";
    }

    /**
     * 乐企发票主信息转成发票云格式，发票类型为 awsType
     */
    public static JSONObject convertInvoiceMainInfo(JSONObject lqInvoice, String awsType) {
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", awsType);
        for (String[] field : MAIN_FIELDS) {
            // Keys missing from the source are left out, a present key with a null value is copied
            // as null, and fields not in the table are dropped.
            if (lqInvoice.containsKey(field[0])) {
                invoice.put(field[1], lqInvoice.get(field[0]));
            }
        }
        return invoice;
    }
}

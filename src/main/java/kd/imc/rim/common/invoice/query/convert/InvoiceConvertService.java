/*
 * Turns an invoice-pool row map into an output JSON object for one invoice type, which is fixed
 * when the instance is created. The static helpers work on the raw snake_case map: putAll merges
 * maps, and updateAirInvocieAmount rewrites air-ticket amounts. Both must therefore run before
 * convert, which renames the keys.
 */
package kd.imc.rim.common.invoice.query.convert;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.CaseFormat;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 发票池数据转成接口输出：带下划线的字段名转为驼峰，日期为 yyyy-MM-dd，发票类型为发票云类型
 */
public class InvoiceConvertService {

    private final Long invoiceType;
    /**
     * 调用方（来源系统）
     */
    private String resource;

    private InvoiceConvertService(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public static InvoiceConvertService newInstance(Long invoiceType) {
        return new InvoiceConvertService(invoiceType);
    }

    public static InvoiceConvertService newInstance(Long invoiceType, String resource) {
        InvoiceConvertService service = newInstance(invoiceType);
        service.setResource(resource);
        return service;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public JSONObject convert(Map<String, Object> mainMap) {
        JSONObject json = new JSONObject(mainMap.size());
        for (Map.Entry<String, Object> entry : mainMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Example: "total_tax_amount" becomes "totalTaxAmount", and a key without an
            // underscore such as "invoiceType" is kept as it is. Date values become formatted
            // strings through DateUtils.format.
            json.put(key.indexOf('_') < 0 ? key : CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, key),
                    value instanceof Date ? DateUtils.format((Date) value) : value);
        }
        // Written after the loop, so it overwrites any invoiceType value produced from the map,
        // for example from "invoice_type".
        json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        return json;
    }

    /**
     * source 为 null 时不合并
     */
    public static void putAll(Map<String, Object> target, Map<String, Object> source) {
        if (source != null) {
            // Entries in source replace entries in target that have the same key.
            target.putAll(source);
        }
    }

    /**
     * 航空电子客票行程单：金额取明细的价税合计和税额，不含税金额为两者之差
     */
    public static void updateAirInvocieAmount(Long invoiceType, Map<String, Object> mainMap, Map<String, Object> bodyMap) {
        // Only air electronic tickets with a non-empty body map are changed; every other case
        // returns without touching mainMap.
        if (!InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || bodyMap == null || bodyMap.isEmpty()) {
            return;
        }
        BigDecimal totalAmount = BigDecimalUtil.transDecimal(bodyMap.get("total_amount"));
        BigDecimal taxAmount = BigDecimalUtil.transDecimal(bodyMap.get("total_tax_amount"));
        mainMap.put("total_amount", totalAmount);
        mainMap.put("total_tax_amount", taxAmount);
        // Example: a total_amount of 110 and a total_tax_amount of 10 give an invoice_amount of
        // 100.
        mainMap.put("invoice_amount", totalAmount.subtract(taxAmount));
    }
}

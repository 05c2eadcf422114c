/*
 * Value object for one check request. Only checkCode can change after construction. toString
 * builds the JSON body sent to the check endpoint, and CheckService.compareParam reads date,
 * amount and check code from two instances.
 */
package kd.imc.rim.common.invoice.checknew.model;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.imc.rim.common.utils.DateUtils;

/**
 * 查验参数：发票代码、号码、发票云类型、开票日期、金额、校验码，extMap 带 orgId 等扩展信息
 */
public class CheckParam {

    private String invoiceCode;
    private String invoiceNo;
    /** 发票云类型（awsType） */
    private Long invoiceType;
    private Date invoiceDate;
    /** 不含税金额，电子发票、二手车为价税合计 */
    private BigDecimal amount;
    private String checkCode;
    /**
     * Extra context such as orgId. It is left out of toString, so nothing in it reaches the
     * request JSON.
     */
    private Map<String, Object> extMap;

    public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, Date invoiceDate, BigDecimal amount,
                      String checkCode, Map<String, Object> extMap) {
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.invoiceType = invoiceType;
        this.invoiceDate = invoiceDate;
        this.amount = amount;
        this.checkCode = checkCode;
        this.extMap = extMap;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    /**
     * 发给发票云查验接口的 JSON
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("invoiceCode", invoiceCode);
        json.put("invoiceNo", invoiceNo);
        // Sent as a string, so 4L becomes "4". By default fastjson's toJSONString leaves out keys
        // whose value is null, so absent fields do not appear.
        json.put("invoiceType", invoiceType == null ? null : String.valueOf(invoiceType));
        // Formatted with DateUtils.format's default pattern, the same one compareParam uses for
        // its day comparison.
        json.put("invoiceDate", invoiceDate == null ? null : DateUtils.format(invoiceDate));
        json.put("amount", amount);
        json.put("checkCode", checkCode);
        return json.toJSONString();
    }
}

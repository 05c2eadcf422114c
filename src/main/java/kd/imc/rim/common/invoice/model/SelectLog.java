/*
 * Mutable bean for one selection-log record: task and batch identifiers, selection and operation
 * types, organization, user and tax number, processing status, counts, amounts and the tax period.
 * It has no behaviour beyond paired getters and setters. Nothing checks that successNum and
 * failNum add up to totalNum, or that the amounts agree with each other.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 勾选日志，由 SelectAccountService.insertSelectLog 保存为 rim_select_log
 * resultJson 为统计结果（存 result_json_tag），resultJsonText 为原始返回文本（存 result_json）
 */
public class SelectLog {

    private String taskNo;
    private String batchNo;
    private String selectType;
    private String operateType;
    private String selectOperaType;
    /**
     * Boxed Long, so an unset organization reads as null.
     */
    private Long orgId;
    private String userId;
    private String taxNo;
    private String handleStatus;
    private String description;
    /**
     * The counts are primitive ints, so an unset count reads as 0 and not null.
     */
    private int totalNum;
    private int successNum;
    private int failNum;
    /**
     * The amounts are BigDecimal and stay null until set, so code that sums or compares them must
     * handle null.
     */
    private BigDecimal totalTaxAmount;
    private BigDecimal invoiceAmount;
    private BigDecimal effectiveTaxAmount;
    /**
     * Held as a full Date; the bean does not truncate it to a month or day.
     */
    private Date taxPeriod;
    private String billType;
    private String asyncFlag;
    private JSONObject resultJson;
    private String statisticsStatus;
    private String resultJsonText;

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getSelectOperaType() {
        return selectOperaType;
    }

    public void setSelectOperaType(String selectOperaType) {
        this.selectOperaType = selectOperaType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTotalNum() {
        return totalNum;
    }

    /**
     * Any int is accepted, including a negative number; no range is enforced here.
     */
    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }

    /**
     * Returns the stored Date reference itself, so changing the returned object changes this log.
     */
    public Date getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(Date taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getAsyncFlag() {
        return asyncFlag;
    }

    public void setAsyncFlag(String asyncFlag) {
        this.asyncFlag = asyncFlag;
    }

    public JSONObject getResultJson() {
        return resultJson;
    }

    /**
     * Stores the caller's JSONObject reference without copying it, so later changes to that object
     * show up in this log.
     */
    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }

    public String getStatisticsStatus() {
        return statisticsStatus;
    }

    public void setStatisticsStatus(String statisticsStatus) {
        this.statisticsStatus = statisticsStatus;
    }

    public String getResultJsonText() {
        return resultJsonText;
    }

    public void setResultJsonText(String resultJsonText) {
        this.resultJsonText = resultJsonText;
    }
}

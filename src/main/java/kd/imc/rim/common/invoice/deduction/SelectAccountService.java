/*
 * Records invoice selection results: a JSON array of selection entries becomes rim_select_account
 * rows, optionally with one rim_select_log header that sums them up. Each entry is matched to a
 * rim_invoice row by serial number within the tenant, and getNewSelectAccount merges that row with
 * the JSON, preferring the invoice's values. saveSelectLogAndAccount totals counts and amounts and
 * saves the header and rows in one transaction, while saveSelectAccount saves rows one at a time.
 * The two async methods submit those same calls to a thread pool. insertSelectLog turns a
 * SelectLog model into a header row and returns its id.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public class SelectAccountService{

    private static Log LOGGER = LogFactory.getLog(SelectAccountService.class);

    /**
     * Limit for the log description in insertSelectLog; account rows are cut at a separate limit
     * of 100 in getNewSelectAccount.
     */
    private static final int DESCRIPTION_LENGTH = 120;

    /**
     * The pooled task runs saveSelectAccount, which reads user, tenant and org from
     * RequestContext.get(), so it depends on the context being carried into the pool thread.
     */
    public void asyncSaveSelectAccount(final JSONArray selectAccountList, final Date taxPeriod) {
        ThreadPools.executeOnceIncludeRequestContext("AsyncSaveSelectAccountRun",
                () -> saveSelectAccount(selectAccountList, taxPeriod));
    }


    /**
     * Same pattern for saveSelectLogAndAccount; the caller returns before anything is saved, so
     * failures surface only inside the pooled task.
     */
    public void asyncSaveSelectLogAndAccount(final JSONObject logParam, final JSONArray selectAccountList) {
        ThreadPools.executeOnceIncludeRequestContext("AsyncSaveSelectLogAndAccountRun",
                () -> saveSelectLogAndAccount(logParam, selectAccountList));
    }

    /**
     * 落勾选日志及对应的勾选数据
     * @param logParam
     * @param selectAccountList
     */
    public void saveSelectLogAndAccount(JSONObject logParam, JSONArray selectAccountList) {

        // An empty list writes neither a log nor any account row.
        if (CollectionUtils.isEmpty(selectAccountList)) {
            return;
        }

        // User and tenant are read once and reused for the header and every account row.
        String userId = RequestContext.get().getUserId();
        String tenantNo = TenantUtils.getTenantNo();
        // 税期要落库的时候改算格式
        String taxPeriod = logParam.getString("taxPeriod");
        Date taxPeriodDate = null;
        // A six-digit year-month string is parsed to a Date for both the header and each row; a
        // blank value leaves tax_period null everywhere.
        if(StringUtils.isNotEmpty(taxPeriod)){
            taxPeriodDate = DateUtils.stringToDate(taxPeriod,"yyyyMM");
        }

        List<DynamicObject> accountObjectList = new ArrayList<>(selectAccountList.size());

        // 日志
        DynamicObject selectLog = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        String taskNo = logParam.getString("taskNo");
        // A missing task number is replaced with a generated UUID, so every header gets one.
        if (StringUtils.isEmpty(taskNo))
            taskNo = UUID.randomUUID();
        selectLog.set("task_no", taskNo);
        selectLog.set("batch_no", logParam.getString("batchNo"));
        selectLog.set("async_flag", logParam.getString("asyncFlag"));

        //勾选类型、业务操作类型、勾选类型
        selectLog.set("select_type", logParam.getString("selectType"));
        selectLog.set("operate_type", logParam.getString("deductibleMode"));
        selectLog.set("select_opera_type", logParam.getString("selectOperaType"));

        //组织、纳税人识别号、操作人、处理状态。
        selectLog.set("org", logParam.get("orgId"));
        selectLog.set("tax_no", logParam.get("taxNo"));
        selectLog.set("creater", userId);//当前登录用户的id，会存入creater中
        selectLog.set("handle_status", logParam.get("handleStatus"));

        //勾选发票类型
        selectLog.set("bill_type", logParam.get("billType"));

        //发票总数量
        selectLog.set("total_num",selectAccountList.size() );
        selectLog.set("tenant_no", tenantNo);
        selectLog.set("tax_period", taxPeriodDate);
        selectLog.set("create_time", new Date());
        selectLog.set("update_time", new Date());

        // Counts and sums built up in the loop are written to the header only after all entries
        // are processed.
        int successNum = 0;
        int failNum = 0;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal effectiveTaxAmount = BigDecimal.ZERO;

        // 发票金额
        BigDecimal invoiceAmountLog = BigDecimal.ZERO;

        //遍历list，每个元素是json对象类型。  一个对象是一份发票
        for (int i = 0; i < selectAccountList.size(); i++) {
            JSONObject account = selectAccountList.getJSONObject(i);
            String serialNo = account.getString("serial_no");
            DynamicObject queryObject = null;
            // Entries without a serial number skip the lookup and take the JSON-only branch.
            if (StringUtils.isNotEmpty(serialNo)) {
                //获取租户no
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                // Looked up by serial number within the tenant; a serial number with no invoice row
                // is taken like an entry without one.
                queryObject = QueryServiceHelper.queryOne("rim_invoice", MAIN_FIELDS, new QFilter[]{serialFilter, tenantFilter});
            }
            if (queryObject != null) {
                // When the invoice row exists, the header's tax and amount totals use its values,
                // not the JSON's.
                totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(queryObject.get("total_tax_amount")));
                invoiceAmountLog = invoiceAmountLog.add(BigDecimalUtil.transDecimal(queryObject.get("invoice_amount")));

                BigDecimal singleEffectiveTaxAmount = BigDecimalUtil.transDecimal(account.get("effective_tax_amount"));
                // Effective tax defaults to the invoice's total tax when the JSON value converts
                // to zero. Example: JSON 0, invoice tax 13.00 adds 13.00 to the header sum.
                if (BigDecimal.ZERO.compareTo(singleEffectiveTaxAmount) == 0) {
                    singleEffectiveTaxAmount = BigDecimalUtil.transDecimal(queryObject.get("total_tax_amount"));
                }
                effectiveTaxAmount = effectiveTaxAmount.add(singleEffectiveTaxAmount);
                // orgId from logParam is only a fallback; getNewSelectAccount prefers the
                // invoice's own org.
                DynamicObject accountObject = getNewSelectAccount(account, queryObject, userId, tenantNo, taxPeriodDate,logParam.getLong("orgId"));
                accountObjectList.add(accountObject);
            } else {
                // Without a pooled invoice the amounts come from the JSON itself and a blank
                // invoice object carries only the type.
                totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(account.get("total_tax_amount")));
                invoiceAmountLog = invoiceAmountLog.add(BigDecimalUtil.transDecimal(account.get("invoice_amount")));
                DynamicObject newQueryObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
                newQueryObject.set("invoice_type", account.getLong("invoice_type"));
                DynamicObject accountObject = getNewSelectAccount(account, newQueryObject, userId, tenantNo,
                        taxPeriodDate, logParam.getLong("orgId"));
                // The header sum reads the built row's effective tax, so it follows
                // getNewSelectAccount's fallback from the JSON effective tax to the tax amount.
                effectiveTaxAmount = effectiveTaxAmount.add(accountObject.getBigDecimal("effective_tax_amount"));
                accountObjectList.add(accountObject);
            }
            String selectResult = account.getString("select_result");
            // Results "1" and "19" count as success, "35" counts as neither, and anything else,
            // null included, counts as failure. Example: results 1, 35, 7 give success 1, fail 1,
            // while total_num is 3.
            if ("1".equals(selectResult) || "19".equals(selectResult)) {
                successNum++;
            } else {
                // 这里要把重复勾选的数据除外（重复勾选返回的是“35”）
                if (!"35".equals(selectResult)) {
                    failNum++;
                }
            }
        }
        selectLog.set("success_num", successNum);
        selectLog.set("fail_num", failNum);
        selectLog.set("total_tax_amount", totalTaxAmount);
        selectLog.set("effective_tax_amount", effectiveTaxAmount);
        selectLog.set("invoice_amount", invoiceAmountLog);

        // 日志与台账在同一事务中保存，失败则回滚
        try (TXHandle h = TX.required()) {
            try {
                // The header is saved first, then all account rows in one call, both inside the
                // same transaction handle.
                SaveServiceHelper.save(new DynamicObject[]{selectLog});
                SaveServiceHelper.save(accountObjectList.toArray(new DynamicObject[accountObjectList.size()]));
            } catch (Throwable e) {
                LOGGER.error("勾选日志/台账失败", e);
                // Marking rollback undoes both saves when the handle closes; rethrowing lets the
                // caller see the failure.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Unlike saveSelectLogAndAccount, this writes no header and takes the tax period as a Date
     * supplied by the caller.
     */
    public void saveSelectAccount(JSONArray selectAccountArray, Date taxPeriod) {
        if (CollectionUtils.isEmpty(selectAccountArray)) {
            return;
        }
        String userId = RequestContext.get().getUserId();
        String tenantNo = TenantUtils.getTenantNo();
        for (int i = 0 ;i < selectAccountArray.size(); i++) {
            JSONObject account = selectAccountArray.getJSONObject(i);
            // The org comes from the request context and is passed on only as the fallback when
            // the invoice row has no org.
            Long orgId = RequestContext.get().getOrgId();
            save(account, userId, tenantNo, taxPeriod,orgId);
        }

    }

    /**
     * Saves one row per call with no shared transaction, so earlier entries stay saved if a later
     * one fails. An entry whose serial number has no invoice row gets a blank invoice carrying only
     * the type, as in saveSelectLogAndAccount.
     */
    private void save(JSONObject account, String userId, String tenantNo, Date taxPeriod,Long orgId) {
        // Unlike saveSelectLogAndAccount, the lookup runs even when serial_no is empty.
        String serialNo = account.getString("serial_no");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject queryObject = QueryServiceHelper.queryOne("rim_invoice", MAIN_FIELDS, new QFilter[]{serialFilter, tenantFilter});
        if (queryObject == null) {
            queryObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
            queryObject.set("invoice_type", account.getLong("invoice_type"));
        }
        DynamicObject accountObject = getNewSelectAccount(account, queryObject, userId, tenantNo, taxPeriod,orgId);
        SaveServiceHelper.save(new DynamicObject[]{accountObject});
    }

    /**
     * Columns fetched from rim_invoice by both lookups; getNewSelectAccount reads the invoice-side
     * values it needs from these.
     */
    private static final String MAIN_FIELDS = "id," +
            "invoice_code," +
            "invoice_no," +
            "total_amount," +
            "invoice_amount," +
            "total_tax_amount," +
            "saler_tax_no," +
            "saler_name," +
            "manage_status," +
            "invoice_type," +
            "org," +
            "authenticate_flag," + // 认证标志
            "invoice_date"; // 开票日期


    /**
     * 生成勾选台账实体
     * @param account
     * @param mainObject
     * @param userId
     * @param tenantNo
     * @param taxPeriod
     * @param orgId
     * @return
     */
    private DynamicObject getNewSelectAccount(JSONObject account, DynamicObject mainObject, String userId,
                                              String tenantNo, Date taxPeriod,Long orgId) {
        // Pool invoice values win and JSON fills in where they are empty or zero. Seller tax
        // number, seller name and manage status come only from mainObject, so a blank invoice
        // leaves them unset.
        DynamicObject accountObject = BusinessDataServiceHelper.newDynamicObject("rim_select_account");

        //勾选流水号
        accountObject.set("serial_no", account.getString("serial_no"));
        //批次号
        accountObject.set("batch_no", account.get("batch_no"));
        // 发票类型
        accountObject.set("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type")));
        // 组织
        long orgIdMain= DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
        // Org fallback chain: invoice org, then the passed orgId, then the request context org.
        // Example: invoice org 0 and passed 5 gives 5.
        if (0 == orgIdMain)
            orgIdMain = orgId;
        if (0 == orgIdMain)
            orgIdMain = RequestContext.get().getOrgId();
        accountObject.set("org", orgIdMain);
        // 勾选用途
        String deductionPurpose = account.getString("deduction_purpose");
        accountObject.set("deduction_purpose", deductionPurpose);
        // 税额
        BigDecimal totalTaxAmount = mainObject.getBigDecimal("total_tax_amount");
        // A zero tax on the invoice row falls back to the JSON tax. Example: invoice 0, JSON 26.00
        // gives 26.00 for both total and effective tax.
        if (BigDecimal.ZERO.compareTo(totalTaxAmount) == 0) {
            totalTaxAmount = BigDecimalUtil.transDecimal(account.get("total_tax_amount"));
        }
        // 有效税额，有值用值，否则用税额
        BigDecimal singleEffectiveTaxAmount = BigDecimalUtil.transDecimal(account.get("effective_tax_amount"));
        // Effective tax uses the JSON value unless that is zero, in which case it equals the tax
        // chosen just above.
        if (BigDecimal.ZERO.compareTo(singleEffectiveTaxAmount) == 0) {
            singleEffectiveTaxAmount = totalTaxAmount;
        }
        accountObject.set("effective_tax_amount", singleEffectiveTaxAmount);
        //选择结果
        accountObject.set("select_result", account.get("select_result"));
        //处理状态
        accountObject.set("handle_status", account.get("handle_status"));
        // Invoice code and number keep the pool value unless it is null or empty, and only then
        // use the JSON value.
        accountObject.set("invoice_code", Optional.ofNullable(mainObject.getString("invoice_code")).filter(StringUtils::isNotEmpty).orElseGet(() -> account.getString("invoice_code")));
        accountObject.set("invoice_no", Optional.ofNullable(mainObject.getString("invoice_no")).filter(StringUtils::isNotEmpty).orElseGet(() -> account.getString("invoice_no")));
        //发票金额
        BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(mainObject.get("invoice_amount"));
        // Only a positive pool amount is used; zero or negative falls back to the JSON amount.
        if (invoiceAmount.compareTo(BigDecimal.ZERO)  > 0) {
            accountObject.set("invoice_amount", invoiceAmount);
        } else {
            accountObject.set("invoice_amount", BigDecimalUtil.transDecimal(account.get("invoice_amount")));
        }
        // The invoice date likewise prefers the pool row and falls back to the JSON date only when
        // that is null.
        Date invoiceDate = mainObject.getDate("invoice_date");
        if (invoiceDate == null) {
            invoiceDate = account.getDate("invoice_date");
        }
        accountObject.set("invoice_date", invoiceDate);
        //税额
        accountObject.set("total_tax_amount", totalTaxAmount);
        accountObject.set("saler_tax_no", mainObject.get("saler_tax_no"));
        accountObject.set("saler_name", mainObject.get("saler_name"));
        accountObject.set("manage_status", mainObject.get("manage_status"));
        //勾选明细状态
        accountObject.set("select_status", account.getString("select_status"));
        //电子认证编号
        accountObject.set("electronic_no", account.getString("electronic_no"));
        //选择日期
        accountObject.set("select_time", account.getDate("select_time"));
        //操作人
        accountObject.set("creater", userId);
        //税期
        accountObject.set("tax_period", taxPeriod);
        //预认证标记
        accountObject.set("pre_authenticate_flag", account.get("pre_authenticate_flag"));
        //选择类型
        accountObject.set("select_opera_type", account.get("select_opera_type"));
        //不允许抵扣类型
        if ("4".equals(deductionPurpose)) {
            // not_deductible_type is copied only for purpose "4"; other purposes leave the field
            // unset even if the JSON carries it.
            accountObject.set("not_deductible_type", account.get("not_deductible_type"));
        }
        //描述
        String description = account.getString("description");
        // Longer descriptions are cut to their first 100 characters. Example: a 150-character text
        // keeps characters 0 to 99.
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            description = description.substring(0, 100);
        }
        accountObject.set("description", description);
        //租户
        accountObject.set("tenant_no", tenantNo);
        accountObject.set("create_time", new Date());
        accountObject.set("update_time", new Date());
        return accountObject;
    }


    /**
     * Unlike the JSON paths, all counts and amounts come ready-made from the model; this method
     * only maps them, saves the row on its own, and returns the new id, or 0 when save returns
     * nothing.
     */
    public static long insertSelectLog(SelectLog selectLog) {
        DynamicObject selectLogObj = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        selectLogObj.set("task_no",selectLog.getTaskNo());
        selectLogObj.set("batch_no", selectLog.getBatchNo());

        //勾选类型、业务操作类型、勾选类型
        selectLogObj.set("select_type", selectLog.getSelectType());
        selectLogObj.set("operate_type", selectLog.getOperateType());
        selectLogObj.set("select_opera_type", selectLog.getSelectOperaType());

        //组织、纳税人识别号、操作人、处理状态。
        Long orgId = selectLog.getOrgId();
        // A null or non-positive org id is replaced by the request context's org.
        if (orgId == null || orgId < 1) {
            orgId = RequestContext.get().getOrgId();
        }
        String userId = selectLog.getUserId();
        // An empty user id falls back to the logged-in user.
        if (StringUtils.isEmpty(userId)) {
            userId = RequestContext.get().getUserId();
        }
        selectLogObj.set("org", orgId);
        selectLogObj.set("tax_no", selectLog.getTaxNo());
        selectLogObj.set("creater", userId);
        selectLogObj.set("handle_status", selectLog.getHandleStatus());
        String description = selectLog.getDescription();
        // Descriptions over 120 characters keep only the first 120.
        if (StringUtils.isNotEmpty(description) && description.length() > DESCRIPTION_LENGTH) {
            description = description.substring(0, DESCRIPTION_LENGTH);
        }
        selectLogObj.set("description", description);
        //发票数量
        selectLogObj.set("total_num",selectLog.getTotalNum());
        selectLogObj.set("success_num",selectLog.getSuccessNum());
        selectLogObj.set("fail_num", selectLog.getFailNum());

        selectLogObj.set("total_tax_amount", selectLog.getTotalTaxAmount());
        selectLogObj.set("invoice_amount", selectLog.getInvoiceAmount());
        selectLogObj.set("effective_tax_amount", selectLog.getEffectiveTaxAmount());

        selectLogObj.set("tenant_no", TenantUtils.getTenantNo());
        selectLogObj.set("tax_period", selectLog.getTaxPeriod());
        selectLogObj.set("bill_type", selectLog.getBillType());
        selectLogObj.set("async_flag",selectLog.getAsyncFlag());
        selectLogObj.set("create_time", new Date());
        selectLogObj.set("update_time", new Date());
        JSONObject statisticData = selectLog.getResultJson() ;
        // result_json_tag is written only for a non-empty statistics object, as its JSON text;
        // result_json is filled separately from getResultJsonText.
        if (!ObjectUtils.isEmpty(statisticData)) {
            selectLogObj.set("result_json_tag", statisticData.toJSONString()) ;
        }
        selectLogObj.set("statistics_status",selectLog.getStatisticsStatus());
        selectLogObj.set("result_json",selectLog.getResultJsonText());
        DynamicObject[] dynamicObjects = SaveServiceHelper.save(new DynamicObject[]{selectLogObj});
        // The id comes from the first saved object, which carries the generated key.
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
           return dynamicObjects[0].getLong("id");
        }
        return 0;
    }

}

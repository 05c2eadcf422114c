/*
 * Base for the download services. Each subclass implements invoiceDown for one log, and the shared
 * helpers here build rim_down_log records, check the off switches, convert Lq invoices and store
 * downloaded invoices. Each invoice is stored as a pair of rows, one in rim_down_account and one
 * in rim_down_input, that share one serial number under the log's batch number. The page helpers
 * add the page's size to the log's total_num; insertInputOutDataSyncLog also saves the log, while
 * insertInputOutDataToTmp leaves saving to the caller. applyInvoiceFile queues a follow-up file
 * download log, but only for channel 4. Row writes run inside TX.required, so a failure rolls back
 * the rows written in that call.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票下载服务：按下载日志 rim_down_log 下载，下载到的发票写入同步台账 rim_down_account（批次号、流水号、处理状态、
 * 下载类型、进销项类型 data_type_tb）和临时表 rim_down_input（流水号、进销项类型 inout，invoice_info 为发票 json），
 * 两表以流水号对应
 */
public abstract class InvoiceDownService {

    /**
     * Shared logger; applyInvoiceFile uses it to record the file application result.
     */
    private static final Log LOGGER = LogFactory.getLog(InvoiceDownService.class);

    /**
     * 是否已接口申报登录，否则下载前先登录
     */
    protected boolean login;

    /**
     * Reads org and tax_no from the log and delegates to the abstract overload, so the subclass
     * gets the same log object and updates it in place.
     */
    public JSONObject invoiceDown(DynamicObject log, RequestContext rc) {
        return invoiceDown(log, rc, DynamicObjectUtil.getDynamicObjectLongValue(log.get("org")), log.getString("tax_no"));
    }

    /**
     * @param orgId 0 时取上下文的组织
     */
    public abstract JSONObject invoiceDown(DynamicObject log, RequestContext rc, Long orgId, String taxNo);

    /**
     * Resolves the tax number's deduction channel type and checks the switches for that channel;
     * subclasses tied to a fixed channel override this and pass a literal type.
     */
    public boolean checkOffFlag(String taxNo) {
        return checkOffFlag(DeductionConstant.getDkType(taxNo), taxNo);
    }

    /**
     * 下载是否关闭：全局开关 rim_deduction 的 down_off_通道类型 为 1，或参数开关 rim_down_off 中该税号为 1
     */
    public boolean checkOffFlag(String dkType, String taxNo) {
        // Either switch on its own disables the download; any value other than the string "1",
        // including null, leaves it on.
        return "1".equals(RimConfigUtils.getConfig("rim_deduction", "down_off_" + dkType))
                || "1".equals(ImcConfigUtil.getValue("rim_down_off", taxNo));
    }

    /**
     * The key is the fixed prefix plus the key's string form, so the same log id always maps to
     * the same lock.
     */
    public String getLockKey(Object key) {
        return InvoiceDownloadConstant.DOWN_INVOICE_LOCK + key;
    }

    /**
     * Every call yields a new batch number, made of the prefix and a fresh UUID.
     */
    public String getDownBatchNo() {
        return InvoiceDownloadConstant.DOWN_BATCH_PREFIX + UUID.randomUUID();
    }

    /**
     * 新的进项下载日志（未保存）
     */
    public DynamicObject getDownLogDynamicObject(String batchNo, String taskNo, Long orgId, String taxNo, int totalNum, String syncType) {
        // One timestamp is shared so that apply_date, createtime and modifytime are exactly equal.
        Date now = new Date();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        log.set("batch_no", batchNo);
        log.set("taskno", taskNo);
        log.set("org", orgId);
        log.set("tax_no", taxNo);
        log.set("total_num", totalNum);
        log.set("sync_type", syncType);
        // The log is always marked as input here; callers that need another type, such as
        // applyInvoiceFile, overwrite inout afterwards.
        log.set("inout", InvoiceDownloadConstant.DATA_TYPE_INPUT);
        log.set("apply_date", now);
        log.set("createtime", now);
        log.set("modifytime", now);
        return log;
    }

    /**
     * 表头日志置为表头下载成功，与其发票（待校验、表头数据）一起保存
     */
    public void insertHeaderSyncAccount(DynamicObject syncLog, Date startDate, JSONArray invoices) {
        // total_num is set to this batch's size; it is not added to the old value.
        syncLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_HEADER_SUCC);
        syncLog.set("total_num", invoices.size());
        // The log and its invoice rows commit together: insertSyncInputOutDataAccount opens
        // TX.required inside this transaction, so a failure in either part rolls both back.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{syncLog});
                insertSyncInputOutDataAccount(invoices, syncLog.getString("batch_no"), InvoiceDownloadConstant.HANDLE_STATUS_UNCHECK,
                        InvoiceDownloadConstant.DATA_TYPE_HEAD, DynamicObjectUtil.getDynamicObjectLongValue(syncLog.get("org")),
                        InvoiceDownloadConstant.DATA_TYPE_INPUT);
            } catch (Throwable e) {
                // Rollback is marked and the error is rethrown, so the caller still sees the
                // original exception.
                h.markRollback();
                throw e;
            }
        }
    }

    public void setDescription(DynamicObject log, String description) {
        // A null description is stored as an empty string, so the field never holds null.
        log.set("description", description == null ? "" : description);
    }

    public void setDescription(DynamicObject log, JSONObject result) {
        // A null result clears the description; otherwise the result's description field is
        // copied, and if that field is null it also becomes an empty string.
        setDescription(log, result == null ? "" : result.getString(ResultContant.DESCRIPTION));
    }

    /**
     * 乐企发票转成发票云格式，发票类型取每张发票的 fplx（电子纸质发票 85/86/87 原样），取不到时用 awsType
     */
    public JSONArray convertLqInvoice(Long invoiceType, String awsType, JSONArray lqInvoices) {
        JSONArray invoices = new JSONArray();
        for (int i = 0; i < lqInvoices.size(); i++) {
            JSONObject lqInvoice = lqInvoices.getJSONObject(i);
            String fplx = lqInvoice.getString("fplx");
            // Electric paper types 85/86/87 are kept as the raw fplx; every other code is mapped
            // through InputInvoiceTypeEnum.
            String type = InvoiceDownloadConstant.isElectricPaper(fplx) ? fplx : InputInvoiceTypeEnum.getAwsTypeByLqType(fplx);
            // When the mapping gives an empty type, the caller's awsType is used instead.
            invoices.add(LqConvertUtil.convertInvoiceMainInfo(lqInvoice, type.isEmpty() ? awsType : type));
        }
        return invoices;
    }

    /**
     * 发票写入同步台账和临时表，每张发票一个流水号
     *
     * @param status   台账处理状态 HANDLE_STATUS_*
     * @param dataType 下载类型 DATA_TYPE_HEAD/COMPLETE/FILE
     * @param inout    进销项类型，台账记为 data_type_tb
     */
    public void insertSyncInputOutDataAccount(JSONArray data, String batchNo, String status, String dataType, Long orgId, String inout) {
        Date now = new Date();
        // Each invoice produces two rows, an account row and an input row, so the list is sized at
        // twice the invoice count.
        List<DynamicObject> rows = new ArrayList<>(data.size() * 2);
        for (int i = 0; i < data.size(); i++) {
            JSONObject invoice = data.getJSONObject(i);
            DynamicObject account = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
            account.set("status", status);
            account.set("data_type", dataType);
            account.set("data_type_tb", inout);
            DynamicObject input = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
            input.set("inout", inout);
            input.set("invoice_type", InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            input.set("invoice_info", invoice.toJSONString());
            // One serial number per invoice links its account row to its input row.
            String serialNo = UUID.randomUUID();
            // The shared fields are set on both rows in the same loop, so they cannot drift apart;
            // rows are added in account, input order.
            for (DynamicObject row : new DynamicObject[]{account, input}) {
                row.set("serial_no", serialNo);
                row.set("batch_no", batchNo);
                row.set("org", orgId);
                row.set("invoice_code", invoice.getString("invoiceCode"));
                row.set("invoice_no", invoice.getString("invoiceNo"));
                row.set("createtime", now);
                rows.add(row);
            }
        }
        // All rows of the page are saved in a single call inside one transaction.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 一页发票（result.data）入库并累加日志的发票数，保存日志
     */
    public void insertInputOutDataSyncLog(DynamicObject log, JSONObject result, String inout) {
        JSONArray data = result.getJSONArray("data");
        // A null or empty page writes no rows, but the log is still saved with a new modifytime.
        if (!CollectionUtils.isEmpty(data)) {
            // Running total: a log at 500 that receives a page of 200 invoices becomes 700.
            log.set("total_num", log.getInt("total_num") + data.size());
            insertSyncInputOutDataAccount(data, log.getString("batch_no"), InvoiceDownloadConstant.HANDLE_STATUS_INOUT_DOWN,
                    InvoiceDownloadConstant.DATA_TYPE_COMPLETE, DynamicObjectUtil.getDynamicObjectLongValue(log.get("org")), inout);
        }
        log.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * Uses the complete-data type and the in/out-downloaded status.
     */
    public void insertInputOutDataToTmp(DynamicObject log, JSONObject result, String inout, int totalNum) {
        insertInputOutDataToTmp(log, result, inout, totalNum, InvoiceDownloadConstant.HANDLE_STATUS_INOUT_DOWN,
                InvoiceDownloadConstant.DATA_TYPE_COMPLETE);
    }

    /**
     * 一页数据（result.data）写入台账和临时表，日志发票数为 totalNum 加本页条数（日志由调用方保存）
     */
    public void insertInputOutDataToTmp(DynamicObject log, JSONObject result, String inout, int totalNum, String status, String dataType) {
        JSONArray data = result.getJSONArray("data");
        // Null data counts as zero, so total_num becomes totalNum unchanged and nothing is
        // written; with totalNum 500 and a page of 200, total_num becomes 700.
        int size = data == null ? 0 : data.size();
        log.set("total_num", totalNum + size);
        if (size > 0) {
            insertSyncInputOutDataAccount(data, log.getString("batch_no"), status, dataType,
                    DynamicObjectUtil.getDynamicObjectLongValue(log.get("org")), inout);
        }
    }

    /**
     * 申请下载日志区间的发票文件（仅新电子税务局通道提供），成功时新增文件下载日志（进项 7，销项 8）待下载
     */
    public void applyInvoiceFile(DynamicObject log, String inout, String taxNo, Long orgId) {
        // Only channel "4" supports the file application; every other channel returns without
        // creating anything.
        if (!"4".equals(DeductionConstant.getDkType(taxNo))) {
            return;
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("dataType", inout);
        param.put("invoiceType", log.getString("aws_invoice_type"));
        param.put("startTime", DateUtils.format(log.getDate("invoice_startdate")));
        param.put("endTime", DateUtils.format(log.getDate("invoice_enddate")));
        // The service is created for channel 4 explicitly, matching the guard above.
        JSONObject result = DeductServiceFactory.newInstanceForDeduct("4", orgId).applyInvoiceFile(param);
        LOGGER.info("发票文件申请结果:{},{}", taxNo, result);
        // A failed call, or one without data, leaves nothing behind except the log line.
        if (!ResultContant.isSuccess(result) || result.getJSONObject("data") == null) {
            return;
        }
        // The new log gets a batch number of its own, the response's batchNo goes into taskno, and
        // total_num starts at 0.
        DynamicObject fileLog = getDownLogDynamicObject(getDownBatchNo(), result.getJSONObject("data").getString("batchNo"), orgId, taxNo, 0,
                log.getString("sync_type"));
        // Input becomes the input-file type; any other inout value becomes the output-file type.
        fileLog.set("inout", InvoiceDownloadConstant.DATA_TYPE_INPUT.equals(inout) ? InvoiceDownloadConstant.DATA_TYPE_INPUT_DOWN_FILE
                : InvoiceDownloadConstant.DATA_TYPE_OUTPUT_DOWN_FILE);
        fileLog.set("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(log.get("invoice_type")));
        fileLog.set("aws_invoice_type", log.getString("aws_invoice_type"));
        fileLog.set("invoice_startdate", log.getDate("invoice_startdate"));
        fileLog.set("invoice_enddate", log.getDate("invoice_enddate"));
        // The new log is saved with the in/out-unfinished status, the state the docstring calls
        // pending download.
        fileLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_UNFINISH);
        SaveServiceHelper.save(new DynamicObject[]{fileLog});
    }

    /**
     * 抵扣记录的抵扣信息合入发票
     */
    public void updateNewDeductData(JSONObject invoice, JSONObject deductRecord) {
        // Only these six keys are copied, and only when present, so a key missing from the record
        // keeps the invoice's own value; a key present with a null value overwrites it with null.
        for (String key : new String[]{"deductionFlag", "taxPeriod", "invoiceStatus", "authenticateFlag", "selectTime", "deductionPurpose"}) {
            if (deductRecord.containsKey(key)) {
                invoice.put(key, deductRecord.get(key));
            }
        }
    }

    /**
     * 按任务号分页下载，走税号的抵扣通道
     */
    public JSONObject downLoadInvoices(JSONObject param, Long orgId) {
        // The channel is resolved from param's taxNo, so param must carry the tax number.
        return DeductServiceFactory.newInstanceForDeduct(DeductionConstant.getDkType(param.getString("taxNo")), orgId).downFullInvoice(param);
    }
}

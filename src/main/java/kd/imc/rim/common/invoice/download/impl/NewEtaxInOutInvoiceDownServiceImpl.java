/*
 * Downloads input or output invoices from the new e-tax platform for one download-log record, one
 * page at a time, and stores each page in a temporary table. invoiceDown checks the off switch and
 * locks on the log id. It then either re-applies an old-style task, or fetches the first page
 * through downLoadInvoices and the remaining pages through downSurplusInvoice, with
 * addExtInfoAndSave storing each page. The log record is the shared state: total_num, apply_step,
 * gov_status, download_errcode and the description change along the way, and the record is saved
 * once per outcome. Any exception puts gov_status back to its value from before the run.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 新平台下载进销项发票
 * 
 */
public class NewEtaxInOutInvoiceDownServiceImpl extends InvoiceDownService {
    private static Log LOGGER = LogFactory.getLog(NewEtaxInOutInvoiceDownServiceImpl.class);

    /**
     * The flag goes into the inherited login field.
     */
    public NewEtaxInOutInvoiceDownServiceImpl(boolean isJksb) {
        this.login = isJksb;
    }

    /**
     * Returns a ResultContant JSON whose error code tells the caller the outcome: the off switch
     * is set, the batch is locked, an old task was re-applied, the download succeeded or the
     * download failed.
     */
    @Override
    public JSONObject invoiceDown(DynamicObject invoiceDownlog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载进销项发票{}-{}", taxNo, invoiceDownlog.get("batch_no"));
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoiceDownlog.get("invoice_type"));
        // An orgId of 0 means no organisation was given, so the organisation of the request
        // context is used instead.
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }

        // 检验全局开关跟参数控制开关
        if (checkOffFlag(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "NewEtaxInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }

        String taskNo = invoiceDownlog.getString("taskno");
        Date invoiceStartdate = invoiceDownlog.getDate("invoice_startdate");
        Date invoiceEnddate = invoiceDownlog.getDate("invoice_enddate");
        // 全部接口出参没有dataType，要特殊处理
        // 取日志的进销项类型
        String inout = invoiceDownlog.getString("inout");
        String syncType = invoiceDownlog.getString("sync_type"); // 同步方式
        int applyStep = invoiceDownlog.getInt("apply_step");
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", taskNo);
        String invoiceTypeAwsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        String startTime = DateUtils.format(invoiceStartdate);
        String endTime = DateUtils.format(invoiceEnddate);
        // Page size comes from the all_etax_inout_down_pagesize setting, with 500 as the default.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "all_etax_inout_down_pagesize");
        param.put("currentPage", 1);
        // A positive apply_step is the page to resume from, because downSurplusInvoice writes the
        // failed page number there. A value of 0 or 1 starts at page 1.
        if (applyStep > 0) {
            param.put("currentPage", applyStep);
        }
        param.put("pageSize", pageSize);

        // The lock key is derived from the log id, so two runs on the same batch cannot overlap
        // and the second one fails fast.
        String key = getLockKey(invoiceDownlog.get("id"));
        JSONObject result = ResultContant.createSuccessJSONObject();
        // Kept so the catch block can restore the status when an exception leaves the record half
        // updated.
        String preGovStatus = invoiceDownlog.getString("gov_status");
        try (DLock lock = LockUtils.createDLockByMd5(key, "下载新平台发票")) {
            if (!lock.tryLock()) {
                result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "NewEtaxInOutInvoiceDownServiceImpl_2", "imc-rim-common"));
                return result;
            }
            try {
                // An empty task number, or one that begins with the tax number, is treated as an
                // old-style task. It is re-applied, and FAIL is returned so the download is
                // retried later with the new task.
                if (StringUtils.isEmpty(taskNo) || taskNo.startsWith(taxNo)) {
                    // 旧的taskNo,重新申请
                    handleOldTask(invoiceDownlog, inout, invoiceTypeAwsType, orgId, taxNo);
                    result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                            ResManager.loadKDString("旧任务号，重新申请中", "NewEtaxInOutInvoiceDownServiceImpl_4", "imc-rim-common"));
                    return result;
                }
                result = downLoadInvoices(param, orgId);
                // 没异常,查询下载到的数据
                if (result != null && ResultContant.isSuccess(result)) {
                    // The count is reset only on a fresh start. On a resumed run (apply_step 2 or
                    // more) the pages stored earlier stay counted, and addExtInfoAndSave adds to
                    // them.
                    if (applyStep < 2) {
                        invoiceDownlog.set("total_num", 0);
                    }
                    int totalElement = result.getIntValue("totalElement");
                    // Ceiling division: 1001 elements with a page size of 500 give 2 full pages
                    // plus a remainder of 1, so 3 pages. 1000 elements give exactly 2 pages.
                    int totalPage = (totalElement % pageSize == 0) ? (totalElement / pageSize) : (totalElement / pageSize + 1);
                    LOGGER.info("taskNo:{},totalElement:{},totalPages:{},pageSize:{}", taskNo, totalElement, totalPage, pageSize);
                    invoiceDownlog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD); // 下载中
                    // 是否全量下载完成
                    invoiceDownlog.set("download_errcode", "3");
                    // Only decides whether a tax period is applied for. addExtInfoAndSave is
                    // called with false, so no deduction data is merged into the pages.
                    boolean canDeduct = (InvoiceDownloadConstant.DATA_TYPE_INPUT.equals(inout)) && InputInvoiceTypeEnum.canDeduction(invoiceType);
                    if (!CollectionUtils.isEmpty(result.getJSONArray("data"))) {
                        JSONObject deduct = new JSONObject();
                        addExtInfoAndSave(invoiceDownlog, result, deduct, inout, false);
                        // 下载剩余页的发票
                        boolean downSurplusInvoicesFlag = downSurplusInvoice(invoiceDownlog, param, param.getIntValue("currentPage") + 1, totalPage, orgId, inout);
                        // 进项申请对应的税期
                        if (canDeduct && "3".equals(syncType) && applyStep == 1) {
                            applyTaxperiod(inout, taxNo, orgId, invoiceTypeAwsType, invoiceStartdate);
                        }
                        applyInvoiceFile(invoiceDownlog, inout, taxNo, orgId);
                        // When every page arrives, apply_step goes back to 1 so the next run
                        // starts from page 1. When a page fails, apply_step keeps the failed page
                        // that downSurplusInvoice set, and the status is set to handling.
                        if (downSurplusInvoicesFlag) {
                            setDescription(invoiceDownlog, "");
                            invoiceDownlog.set("apply_step", 1);
                        } else {
                            invoiceDownlog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
                        }
                    } else {
                        invoiceDownlog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE); // 无数据
                        // 是否全量下载完成
                        invoiceDownlog.set("download_errcode", "4");
                        setDescription(invoiceDownlog, "");
                        if (canDeduct && "3".equals(syncType) && applyStep == 1) {
                            applyTaxperiod(inout, taxNo, orgId, invoiceTypeAwsType, invoiceStartdate);
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[] {invoiceDownlog});
                    return result;
                }
                // On failure, download_errcode is set to 12 when the platform asks for a login and
                // to 16 for any other error.
                if (result != null) {
                    // 是否全量下载完成
                    if (ErrorType.NEED_LOGIN.getCode().equals(result.getString("errcode"))) {
                        invoiceDownlog.set("download_errcode", "12");
                    } else {
                        invoiceDownlog.set("download_errcode", "16");
                    }

                    setDescription(invoiceDownlog, result);
                    SaveServiceHelper.save(new DynamicObject[] {invoiceDownlog});
                }

                return result;
            } catch (Exception e) {
                LOGGER.error(invoiceDownlog.get("batch_no") + "下载失败", e);
                if (e instanceof MsgException) {
                    result = ResultContant.createJSONObject(((MsgException)e).getErrorCode(), ((MsgException)e).getErrorMsg());
                } else if (e instanceof KDException) {
                    KDException e1 = (KDException)e;
                    result = ResultContant.createJSONObject(e1.getErrorCode().getCode(), e1.getErrorCode().getMessage());
                } else {
                    result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                            ResManager.loadKDString("下载失败", "NewEtaxInOutInvoiceDownServiceImpl_1", "imc-rim-common"));
                }
                setDescription(invoiceDownlog, e.getMessage());
                // 恢复报错之前的状态
                invoiceDownlog.set("gov_status", preGovStatus);
                SaveServiceHelper.save(new DynamicObject[] {invoiceDownlog});
                return result;
            }
        }

    }

    /**
     * 补充进销项发票的扩展信息并写入临时表
     */
    protected void addExtInfoAndSave(DynamicObject invoiceDownlog, JSONObject result, JSONObject deduct, String inout, boolean canDeduct) {
        // Read before the insert and passed along, so the insert can continue the count from the
        // earlier pages.
        int totalNum = invoiceDownlog.getInt("total_num");
        JSONArray data = result.getJSONArray("data");
        // 调用查询结果返回记录类型和折扣类型
        addTypeAndDiscountType(data);
        if (canDeduct) {
            // data中需要添加抵扣扩展
            boolean canSave = addDeductInfo(data, deduct);
            // If the deduction query failed, the page's records are moved to unFinishData and data
            // is emptied before the insert.
            if (!canSave) {
                result.put("unFinishData", data);
                result.put("data", new JSONArray());
            }
        }
        insertInputOutDataToTmp(invoiceDownlog, result, inout, totalNum);
    }

    /**
     * Fetches pages currentPage to totalPage and stores each page that is not empty. Returns true
     * straight away when there is at most one page. On the first failed or null result it records
     * that page in apply_step and the reason in the description, then returns false, so the next
     * invoiceDown resumes from that page.
     */
    private boolean downSurplusInvoice(DynamicObject invoiceDownlog, JSONObject param, int currentPage, int totalPage, Long orgId, String inout) {
        if (totalPage <= 1) {
            return true;
        }
        JSONObject result = null;
        for (int i = currentPage; i <= totalPage; i++) {
            param.put("currentPage", i);
            result = downLoadInvoices(param, orgId);
            if (result == null || !ResultContant.isSuccess(result)) {
                invoiceDownlog.set("apply_step", i);
                setDescription(invoiceDownlog, result);
                return false;
            }
            if (!CollectionUtils.isEmpty(result.getJSONArray("data"))) {
                JSONObject deduct = new JSONObject();
                addExtInfoAndSave(invoiceDownlog, result, deduct, inout, false);
            }
        }
        return true;
    }

    @Override
    public boolean checkOffFlag(String taxNo) {
        return checkOffFlag("4", taxNo);
    }

    /**
     * For records without a type, the type is derived from the sign of totalAmount. For example,
     * -100.00 gives "1", while a positive, zero or missing amount gives "0". The item discount
     * types are then set from that type.
     */
    protected void addTypeAndDiscountType(JSONArray data) {

        for (int i = 0; i < data.size(); i++) {
            JSONObject json = data.getJSONObject(i);
            String type = json.getString("type");
            if (StringUtils.isEmpty(type)) {
                BigDecimal totalAmount = json.getBigDecimal("totalAmount");
                type = "0";
                if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                    type = "1";
                }
                json.put("type", type);
            }
            JSONArray itemList = json.getJSONArray("items");
            if (CollectionUtils.isEmpty(itemList)) {
                continue;
            }
            ConvertFieldUtil.setDisCountType(itemList, type);
        }
    }

    /**
     * Builds a deduction query for one tax number, invoice type and time range. It leaves the
     * seller, invoice number and invoice code filters blank, and sends it through
     * NewEtaxDeductService.
     */
    protected JSONObject getDeductInfo(Long orgId, String taxNo, String typeParam, String startTime, String endTime) {
        JSONObject queryParam = new JSONObject();
        queryParam.put("taxNo", taxNo);
        queryParam.put("synccondition", "");
        queryParam.put("currentOrgId", 0);
        queryParam.put("jksbz", 1);
        queryParam.put("synctype", "04");

        JSONObject searchOpt = new JSONObject();
        searchOpt.put("startTime", startTime);
        searchOpt.put("endTime", endTime);
        searchOpt.put("authenticateFlags", "");
        searchOpt.put("invoiceType", typeParam);
        searchOpt.put("salerTaxNo", "");
        searchOpt.put("invoiceNo", "");
        searchOpt.put("invoiceCode", "");

        queryParam.put("searchOpt", searchOpt);
        DeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.queryInvoices(queryParam);
    }

    private boolean addDeductInfo(JSONArray data, JSONObject deduct) {

        // An unsuccessful deduction result returns false, and the caller then holds the page back.
        // A successful result returns true even when it has no records.
        if (ResultContant.isSuccess(deduct)) {
            JSONArray deductRecords = deduct.getJSONArray("data");
            if (!CollectionUtils.isEmpty(deductRecords)) {
                for (int i = 0; i < deductRecords.size(); i++) {
                    JSONObject deductRecord = deductRecords.getJSONObject(i);
                    // Each deduction record is merged into the first invoice with a matching code
                    // and number. Records with no matching invoice are skipped.
                    for (int j = 0; j < data.size(); j++) {
                        JSONObject invoice = data.getJSONObject(j);
                        if (CommonUtils.compareInvoiceCodeNo(deductRecord, invoice)) {
                            updateNewDeductData(invoice, deductRecord);
                            break;
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Re-applies for the same log id, date range, invoice type and direction, which replaces the
     * old task with a new one.
     */
    private void handleOldTask(DynamicObject invoiceDownlog, String inout, String invoiceTypeAwsType, Long orgId, String taxNo) {
        NewEtaxInputOutInvoiceApplyServiceImpl newEtaxInputOutInvoiceApplyService = new NewEtaxInputOutInvoiceApplyServiceImpl();
        newEtaxInputOutInvoiceApplyService.applyInputOutDownInvoice(invoiceDownlog.getLong("id"), null, invoiceTypeAwsType, inout, orgId, taxNo,
                invoiceDownlog.getDate("invoice_startdate"), invoiceDownlog.getDate("invoice_enddate"));
    }

    /**
     * Asks for one tax-period request (sync type 6, part 1 of 1). The month of startDate,
     * formatted as yyyyMM, is used as both the start and the end period, so a single period is
     * requested.
     */
    private void applyTaxperiod(String inout, String taxNo, Long orgId, String invoiceTypeAwsType, Date startDate) {
        NewEtaxInputOutInvoiceApplyServiceImpl applyService = new NewEtaxInputOutInvoiceApplyServiceImpl();
        JSONObject applyParam = new JSONObject();
        applyParam.put("account", "");
        applyParam.put("syncType", "6");
        applyParam.put("currentNo", "1");
        applyParam.put("totalNum", "1");
        applyParam.put("dataType", inout);
        applyParam.put("invoiceType", invoiceTypeAwsType);
        // These replace the string values of currentNo and totalNum put above with numbers.
        applyParam.put("currentNo", 1);
        applyParam.put("totalNum", 1);

        applyParam.put("serialNo", UUID.randomUUID());
        String startRq = DateUtils.format(startDate, "yyyyMM");
        applyParam.put("startTaxPeriod", startRq);
        applyParam.put("endTaxPeriod", startRq);
        applyParam.put("checkAuthenticateFlag", "1");

        applyService.applyInputOutDownInvoiceNew(null, orgId, taxNo, applyParam);
    }

    /**
     * A blank tax number returns TAX_NO_NULL without calling the platform. Otherwise the result of
     * the full-invoice download is returned, and the caller reads data and totalElement from it.
     */
    @Override
    public JSONObject downLoadInvoices(JSONObject param, Long orgId) {
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("请确认当前企业税号软证书配置是否正确", "NewEtaxInOutInvoiceDownServiceImpl_3", "imc-rim-common"));
        }
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.downFullInvoice(param);
    }

}

/*
 * Downloads the input or output invoices described by one existing download-log record from the
 * Shuipan service, page by page, under a distributed lock keyed on that record's id. The search
 * request is built from the log's invoice type, direction ("inout") and date range. Page 1 is
 * fetched first, and its totalElement gives the page count. Each non-empty page is saved, with
 * deduction header info attached when the log is a deductible input type, and then pages 2..n are
 * fetched. After a download, it may queue a tax-period header task and apply invoice files, then
 * records gov_status, download_errcode and the description on the log.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;

public class ShuipanNewInOutInvoiceDownServiceImpl extends NewEtaxInOutInvoiceDownServiceImpl{

    private static Log LOGGER = LogFactory.getLog(ShuipanNewInOutInvoiceDownServiceImpl.class);

    public ShuipanNewInOutInvoiceDownServiceImpl(boolean login) {
        super(login);
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载进销项发票{}-{}", taxNo, downLog.get("batch_no"));
        // The numeric invoice type is mapped to the service's type code below and also decides
        // whether deduction info applies.
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        if (orgId == 0) {
            orgId = requestContext.getOrgId();
        }
        // When downloading is configured off for this tax number, it returns the NEED_LOGIN code
        // before any lock or request.
        if (checkOffFlag(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "NewEtaxInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        Date startDate = downLog.getDate("invoice_startdate");
        Date endDate = downLog.getDate("invoice_enddate");
        String inout = downLog.getString("inout");
        String syncType = downLog.getString("sync_type");
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        JSONObject searchOpt = new JSONObject();
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        searchOpt.put("invoiceType", awsType);
        searchOpt.put("dataType", inout);
        searchOpt.put("invoiceCode", "");
        searchOpt.put("invoiceNo", "");
        searchOpt.put("invoiceStatus", "");
        String startTime = DateUtils.format(startDate);
        String endTime = DateUtils.format(endDate);
        searchOpt.put("startTime", startTime);
        searchOpt.put("endTime", endTime);
        // Page size comes from configuration, with 500 as the fallback; the same value is used to
        // compute the page count.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "all_e_inout_down_pagesize");
        // The request always starts at page 1; downSurplusInvoice later changes pageNo on this
        // same searchOpt object for the remaining pages.
        searchOpt.put("pageNo", 1);
        searchOpt.put("pageSize",pageSize);
        param.put("searchOpt", searchOpt);
        String key = getLockKey(downLog.get("id"));
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        // The current status is remembered so the exception handler can put it back.
        String preGovStatus = downLog.getString("gov_status");

        // try-with-resources releases the lock on every path. If tryLock fails, another run holds
        // this batch and a "downloading, try later" FAIL is returned.
        try (DLock lock = LockUtils.createDLockByMd5(key, "下载新平台发票")) {
            if (lock.tryLock()) {
                try {
                    resultJson = downLoadInvoices(param, orgId);
                    if (resultJson != null && ResultContant.isSuccess(resultJson)) {
                        downLog.set("total_num", 0);
                        int totalElement = resultJson.getIntValue("totalElement");
                        // This is a ceiling division: 1001 elements at 500 per page gives 2
                        // remainder 1, so 3 pages; 1000 gives exactly 2; 0 gives 0.
                        int totalPages = totalElement % pageSize == 0 ? totalElement / pageSize : totalElement / pageSize + 1;
                        LOGGER.info("totalElement:{},totalPages:{},pageSize:{}", totalElement, totalPages, pageSize);
                        downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD);
                        downLog.set("download_errcode", "3");
                        // Deduction info is only relevant for input-direction logs whose type the
                        // enum marks as deductible.
                        boolean isCanDeduction = InvoiceDownloadConstant.DATA_TYPE_INPUT.equals(inout) && InputInvoiceTypeEnum.canDeduction(invoiceType);
                        if (!CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
                            JSONObject deductInfo = new JSONObject();
                            // The deduction info stays an empty object when not deductible. When
                            // it is fetched, it covers the whole date range once and is reused for
                            // every page.
                            if (isCanDeduction) {
                                deductInfo = getDeductInfo(orgId, taxNo, awsType, startTime, endTime);
                                LOGGER.info("下载进项表头返回结果:{}-[{}]", downLog.get("batch_no"), deductInfo != null ? deductInfo.getString("errcode") : null);
                            }
                            addExtInfoAndSave(downLog, resultJson, deductInfo, inout, isCanDeduction);
                            // 多页时，继续下载剩余分页的发票
                            boolean downSurplusInvoice = downSurplusInvoice(downLog, param, totalPages, orgId, inout, deductInfo, isCanDeduction);
                            // Triggers tax-period header task creation whether or not the later
                            // pages succeeded.
                            applyTaxperiod(requestContext, orgId, taxNo, invoiceType, startDate, syncType, isCanDeduction);
                            applyInvoiceFile(downLog, inout, taxNo, orgId);
                            // If every later page succeeded, apply_step becomes 1. If any page
                            // failed, gov_status goes back to the in-handling state instead of the
                            // downloaded state set above.
                            if (downSurplusInvoice) {
                                setDescription(downLog, "");
                                downLog.set("apply_step", 1);
                            } else {
                                downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
                            }
                        } else {
                            // An empty first page marks the log as having no invoices, with
                            // errcode "4", but still queues the tax-period task.
                            downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
                            downLog.set("download_errcode", "4");
                            applyTaxperiod(requestContext, orgId, taxNo, invoiceType, startDate, syncType, isCanDeduction);
                        }
                        setDescription(downLog, "");
                        SaveServiceHelper.save(new DynamicObject[]{downLog});
                    } else if (resultJson != null) {
                        if (ErrorType.NEED_LOGIN.getCode().equals(resultJson.getString("errcode"))) {
                            downLog.set("download_errcode", "12");
                        } else {
                            downLog.set("download_errcode", "16");
                        }
                        setDescription(downLog, resultJson);
                        SaveServiceHelper.save(new DynamicObject[]{downLog});

                    }
                } catch (Exception e) {
                    LOGGER.error(downLog.get("batch_no") + "下载失败", e);
                    // Error codes from MsgException and KDException are passed through to the
                    // caller; any other exception becomes a generic FAIL.
                    if (e instanceof MsgException) {
                        resultJson = ResultContant.createJSONObject(
                                ((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
                    } else if (e instanceof KDException) {
                        KDException kdException = (KDException) e;
                        resultJson = ResultContant.createJSONObject(kdException.getErrorCode().getCode(),
                                kdException.getErrorCode().getMessage());
                    } else {
                        resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                                ResManager.loadKDString("下载失败", "NewEtaxInOutInvoiceDownServiceImpl_1", "imc-rim-common"));
                    }
                    setDescription(downLog, e.getMessage());
                    // Restores the pre-download status so a failed run does not leave the log
                    // showing download progress.
                    downLog.set("gov_status", preGovStatus);
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                }
            } else {
                resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "NewEtaxInOutInvoiceDownServiceImpl_2", "imc-rim-common"));
            }
        }
        return resultJson;
    }

    /**
     * Creates a header task only for deductible logs whose sync_type is "3". The period is the
     * yyyyMM of the log's start date, so a start date in month 03 yields a period ending in "03".
     * downByParam catches its own exceptions and its result is ignored here, so this never fails
     * the download.
     */
    private void applyTaxperiod(RequestContext requestContext, Long orgId, String taxNo, Long invoiceType, Date startDate, String syncType, boolean isCanDeduction) {
        // 下载结束后按税期下载表头信息
        if (isCanDeduction && "3".equals(syncType)) {
            NewEtaxTaxperiodInvoiceDownServiceImpl taxperiodDownService = new NewEtaxTaxperiodInvoiceDownServiceImpl();
            JSONObject taxperiodParam = new JSONObject();
            taxperiodParam.put("taxNo", taxNo);
            taxperiodParam.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
            taxperiodParam.put("taxPeriod", DateUtils.format(startDate, "yyyyMM"));
            taxperiodDownService.downByParam(taxNo, orgId, null, requestContext, taxperiodParam);
        }
    }


    /**
     * Returns true when there are one or zero pages. Otherwise it fetches pages 2..page in order
     * and returns false if any of them failed. A failed page does not stop the loop, and pages
     * with empty data are skipped without saving.
     */
    private boolean downSurplusInvoice(DynamicObject downLog, JSONObject paramJson, int page, Long orgId, String inout, JSONObject deductInfo, boolean isCanDeduction) {
        if (page <= 1) {
            return true;
        }
        JSONObject resultJson = null;
        boolean flag = true;
        for (int i = 2; i <= page; i++) {
            JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
            searchOpt.put("pageNo", i);
            resultJson = downLoadInvoices(paramJson, orgId);
            if (resultJson != null && ResultContant.isSuccess(resultJson)) {
                if (!CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
                    addExtInfoAndSave(downLog, resultJson, deductInfo, inout, isCanDeduction);
                }
            } else {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    public boolean checkOffFlag(String taxNo) {
        // Uses the off-flag code "1" for this service.
        return checkOffFlag("1", taxNo);
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // A new ShuipanNewDeductService is created for every page request.
        DeductService deductService = new ShuipanNewDeductService(orgId);
        return deductService.downFullInvoice(bodyParam);
    }
}

/*
 * Downloads one log's invoices page by page under a distributed lock keyed by the log id, resuming
 * from apply_step. downPage fetches a page and savePage stores it; subclasses override these two
 * to change the source and the target table while reusing the loop, the status update and the
 * single save of the log at the end. The log is the shared state: total_num accumulates across
 * pages, and gov_status, apply_step and download_errcode record the outcome.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;

/**
 * 航天信息进销项发票下载：按申请的任务号分页下载，发票写入台账和临时表
 */
public class InOutputInvoiceDownServiceImpl extends InvoiceDownService {

    private static final Log LOGGER = LogFactory.getLog(InOutputInvoiceDownServiceImpl.class);

    /**
     * 从 apply_step（上次失败的页）续传，逐页下载到最后一页。全部成功时状态 8（无发票 9），apply_step 置 1；
     * 某页失败时已下载的页保留，状态 6，apply_step 记失败页
     */
    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载进销项发票{}-{}", taxNo, downLog.get("batch_no"));
        // An org id of 0 falls back to the request context's org.
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        // When download is switched off, a NEED_LOGIN result is returned and the log is neither
        // changed nor saved.
        if (checkOffFlag(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "InOutputInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        int applyStep = downLog.getInt("apply_step");
        // The page size is 500 unless inout_down_pagesize is configured.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "inout_down_pagesize");
        String inout = downLog.getString("inout");
        // Kept so that an unexpected exception can restore the status the log had on entry.
        String preGovStatus = downLog.getString("gov_status");
        JSONObject result = null;
        // The lock is per log id, so two runs for the same log never interleave;
        // try-with-resources releases it.
        try (DLock lock = LockUtils.createDLockByMd5(getLockKey(downLog.get("id")), "下载进销项发票")) {
            // If the lock is held elsewhere, the method returns at once without saving the log.
            if (!lock.tryLock()) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "InOutputInvoiceDownServiceImpl_1", "imc-rim-common"));
            }
            // An apply_step of 0 or 1 both start at page 1.
            int page = Math.max(applyStep, 1);
            try {
                // Only a fresh start resets the count; a resumed run keeps the pages already
                // counted.
                if (page == 1) {
                    downLog.set("total_num", 0);
                }
                // totalPage starts at page so the first page is always fetched; each response then
                // resets it.
                int totalPage = page;
                do {
                    result = downPage(downLog, taxNo, orgId, page, pageSize);
                    if (result == null || !ResultContant.isSuccess(result)) {
                        break;
                    }
                    int totalElement = result.getIntValue("totalElement");
                    // Ceiling division: 1201 invoices at 500 per page gives 3 pages, and 0
                    // invoices gives 0 pages, which ends the loop after the first page.
                    totalPage = (totalElement + pageSize - 1) / pageSize;
                    savePage(downLog, result, inout);
                    // page advances only after a page is saved, so on a failure it still points at
                    // the failing page.
                    page++;
                } while (page <= totalPage);
                if (ResultContant.isSuccess(result)) {
                    // Emptiness is judged on the accumulated total, so a resumed run also counts
                    // the pages saved earlier.
                    boolean empty = downLog.getInt("total_num") == 0;
                    downLog.set("gov_status", empty ? InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE : InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD);
                    downLog.set("download_errcode", empty ? "4" : "3");
                    // Reset to 1 so that the next run starts again from the first page.
                    downLog.set("apply_step", 1);
                    setDescription(downLog, "");
                } else {
                    downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
                    // Stores the failed page so the next run resumes there; pages saved before it
                    // are kept.
                    downLog.set("apply_step", page);
                    // Error code 12 marks a login-required failure; 16 covers every other failure,
                    // including a null response.
                    downLog.set("download_errcode", result != null && ErrorType.NEED_LOGIN.getCode().equals(result.getString("errcode")) ? "12" : "16");
                    setDescription(downLog, result);
                }
            } catch (Exception e) {
                LOGGER.error(downLog.get("batch_no") + "下载失败", e);
                result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("下载失败", "InOutputInvoiceDownServiceImpl_2", "imc-rim-common"));
                // On an exception, apply_step and total_num keep whatever values they had, and
                // only the status is restored to its entry value.
                downLog.set("gov_status", preGovStatus);
                setDescription(downLog, e.getMessage());
            }
            downLog.set("modifytime", new Date());
            // The log is saved once, here, on every path that got the lock, including the
            // exception path.
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        }
        return result;
    }

    /**
     * 下载一页，结果带 totalElement、data
     */
    protected JSONObject downPage(DynamicObject downLog, String taxNo, Long orgId, int page, int pageSize) {
        // Task-number download: the task number from the application is sent as rwh.
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("rwh", downLog.getString("taskno"));
        param.put("currentPage", page);
        param.put("pageSize", pageSize);
        return downLoadInvoices(param, orgId);
    }

    /**
     * 一页发票写入台账和临时表
     */
    protected void savePage(DynamicObject downLog, JSONObject result, String inout) {
        // Passes the current total so that insertInputOutDataToTmp adds this page's size to it.
        insertInputOutDataToTmp(downLog, result, inout, downLog.getInt("total_num"));
    }

    /**
     * 按日志的开票日期区间、发票类型分页查询发票及其抵扣状态（synctype 04）
     */
    protected JSONObject queryDeductInvoices(DeductService deductService, DynamicObject downLog, String taxNo, int page, int pageSize) {
        // The search options are nested inside param; pageNo is the 1-based page from the loop,
        // and synctype is fixed at 04.
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("startTime", DateUtils.format(downLog.getDate("invoice_startdate")));
        searchOpt.put("endTime", DateUtils.format(downLog.getDate("invoice_enddate")));
        searchOpt.put("invoiceType", downLog.getString("aws_invoice_type"));
        searchOpt.put("pageNo", page);
        searchOpt.put("pageSize", pageSize);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("synctype", "04");
        param.put("searchOpt", searchOpt);
        return deductService.queryInvoices(param);
    }
}

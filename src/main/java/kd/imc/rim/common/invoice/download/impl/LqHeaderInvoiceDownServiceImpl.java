/*
 * Fetches incremental input invoices day by day through a dispatched collection service, from at
 * most five days before yesterday up to yesterday. Days that already have a header log for the tax
 * number are skipped, so a rerun only fills the gaps. A day may come in several packages; each
 * non-empty package is decoded, passed to LqIncrementDownResultDealTask, converted and saved as
 * its own header log with its invoice rows. A failed call stops the whole run and returns that
 * failure, while days already saved stay saved.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.LqIncrementDownResultDealTask;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.file.utils.CompressHelper;

/**
 * 乐企表头下载：按天查询进项增量发票（CXZLXZFPXX，不限发票类型），从下载配置的开始日期（最早 6 天前）到昨天，
 * 已有表头日志的日期不再查询；每天每包发票一个表头批次（待校验、表头数据）
 */
public class LqHeaderInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(LqHeaderInvoiceDownServiceImpl.class);

    @Override
    public boolean checkOffFlag(String taxNo) {
        return checkOffFlag("5", taxNo);
    }

    @Override
    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        // An org id of 0 falls back to the request context's org.
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        // The window ends at midnight yesterday, so today is never queried.
        Date end = DateUtils.trunc(DateUtils.addDay(new Date(), -1));
        // The window covers six days in all: if yesterday is day 10, it starts on day 5.
        Date day = DateUtils.addDay(end, -5);
        // A later startDate narrows the window; an earlier or null one keeps the six-day floor. A
        // startDate after yesterday makes the loop run zero times and return success.
        if (startDate != null && DateUtils.trunc(startDate).after(day)) {
            day = DateUtils.trunc(startDate);
        }
        JSONObject result = ResultContant.createSuccessJSONObject();
        try {
            for (; !day.after(end); day = DateUtils.addDay(day, 1)) {
                QFilter filter = new QFilter("tax_no", "=", taxNo).and("sync_type", "=", SYNC_TYPE_HEAD).and("invoice_startdate", "=", day);
                // Any existing header log for this tax number and day skips the day.
                if (QueryServiceHelper.queryOne("rim_down_log", "id", filter.toArray()) != null) {
                    continue;
                }
                JSONObject param = new JSONObject();
                param.put("api_type", "CXZLXZFPXX");
                param.put("nsrsbh", taxNo);
                param.put("gjrq", DateUtils.format(day, "yyyyMMdd"));
                param.put("sjlx", "1");
                // Starts at 1 and is replaced by each response's packagecount, so the loop
                // continues through the last package the service reports.
                int packageCount = 1;
                for (int packageNo = 1; packageNo <= packageCount; packageNo++) {
                    param.put("packageno", packageNo);
                    result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", "InvoiceCollectionService", "send", new Object[]{param});
                    if (!ResultContant.isSuccess(result)) {
                        // Returns at once; later days are not tried, and days already saved stay
                        // saved.
                        return result;
                    }
                    packageCount = result.getJSONObject("data").getIntValue("packagecount");
                    String sjl = result.getJSONObject("data").getString("sjl");
                    // An empty package saves no log.
                    if (StringUtils.isEmpty(sjl)) {
                        continue;
                    }
                    JSONArray lqInvoices = JSONArray.parseArray(CompressHelper.decodeBase64AndGZip(sjl));
                    new LqIncrementDownResultDealTask().supUseDataResult(lqInvoices, 0L, taxNo);
                    JSONArray invoices = convertLqInvoice(0L, "", lqInvoices);
                    // taskno holds the query date in yyyyMMdd form.
                    DynamicObject syncLog = getDownLogDynamicObject(getDownBatchNo(), param.getString("gjrq"), orgId, taxNo, invoices.size(), SYNC_TYPE_HEAD);
                    syncLog.set("invoice_startdate", day);
                    syncLog.set("invoice_enddate", day);
                    // Each package's log and invoices commit together in one transaction.
                    insertHeaderSyncAccount(syncLog, startDate, invoices);
                }
            }
        } catch (Exception e) {
            LOGGER.error("乐企表头下载失败:" + taxNo, e);
            // An exception replaces result with a generic failure; packages saved before it are
            // kept.
            result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("表头下载失败", "LqHeaderInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        return result;
    }
}

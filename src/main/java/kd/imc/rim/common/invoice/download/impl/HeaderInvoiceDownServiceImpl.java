/*
 * Downloads invoice headers for a tax number by paging through the deduction service and writing
 * each page into sync ledger batches. invoiceDown checks the off switch and takes a per-tax-number
 * lock before it runs down. down keeps querying with synctype "06" while the service sets
 * continueFlag to "Y". Each page goes to insertHeaderSyncLog, which puts toll invoices in their
 * own batch and splits the rest into batches of at most 1000. For the incremental sync type it
 * then sends a receipt with synctype "07". existTask tells callers whether a tax-period download
 * request is still running or was made too recently to repeat.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.UUID;

public class HeaderInvoiceDownServiceImpl extends InvoiceDownService {
    private static Log logger = LogFactory.getLog(HeaderInvoiceDownServiceImpl.class);
    //1为增量下载 4按属期下载

    protected static final String SYNC_TYPE_HEAD = "1";

    /**
     * Sync type "4" is the tax-period download, which existTask filters on.
     */
    protected static final String SYNC_TYPE_TAXPERIOD = "4";

    @Override
    public JSONObject invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        logger.info("开始下载增量发票或者按属期下载发票{}", taxNo);
        Date startDate = downInit.getDate("begin");
        if (checkOffFlag(taxNo)) {
            // When downloads are switched off, the caller gets the NEED_LOGIN code with a message
            // to reconfigure, and no lock is taken.
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "HeaderInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        //加锁避免下载重复
        String key = getLockKey(taxNo);
        // The lock wait comes from the "down_wait_seconds" setting, with 10 passed as the
        // fallback; if the lock is not obtained in time, the second supplier returns code "0223"
        // instead of downloading.
        int waitSeconds = InvoiceDownloadConstant.getPageSizeFromConfig(10, "down_wait_seconds");
        return LockUtils.lock(key, "下载发票", waitSeconds,
                () -> down(taxNo, orgId, startDate, requestContext),
                () -> ResultContant.createJSONObject("0223", ResManager.loadKDString("上锁超时", "HeaderInvoiceDownServiceImpl_1", "imc-rim-common")));

    }

    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        // An orgId of 0 means no organisation was given, so the organisation of the request
        // context is used for the deduction service.
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        JSONObject postData = new JSONObject();
        postData.put("taxNo", taxNo);
        // "06" asks the service for the incremental header query; the same postData is reused on
        // every loop pass with only requestId changing.
        postData.put("synctype", "06");
        String batchNo = getDownBatchNo();
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct("2", orgId);
        JSONObject resultJson = null;
        try {
            //循环查询直到没有后续数据为止
            while (true) {
                // Each page request carries a fresh random requestId.
                postData.put("requestId", UUID.randomUUID());
                //发票下载增量的查询的
                resultJson = deductService.queryInvoices(postData);
                // A failed query ends the loop, and that failure result is what down returns.
                if (!ResultContant.isSuccess(resultJson)) {
                    break;
                }

                //处理返回消息,不管多少条数据直接加载到同步台账
                insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, SYNC_TYPE_HEAD, resultJson);
                //继续查询判断
                if (!"Y".equals(resultJson.getString("continueFlag"))) {
                    // Any continueFlag other than "Y" ends the loop after the current page has
                    // been written.
                    break;
                }

                // Every later page starts with a new batch number, so pages never share a batch.
                batchNo = getDownBatchNo();
            }


        } catch (MsgException e) {
            // A MsgException keeps its own code and message in the returned result; any other
            // exception becomes the generic FAIL code.
            resultJson = ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
            logger.info("表头下载失败:{},{}", taxNo, resultJson);
        } catch (Exception e) {
            logger.error("表头下载失败:" + taxNo, e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("表头下载失败", "HeaderInvoiceDownServiceImpl_2", "imc-rim-common"));
        }


        // On success this is the last page's response, the one without continueFlag "Y".
        return resultJson;
    }

    /**
     * @param taxNo           税号
     * @param taxperiodDate   申请时的属期时间
     * @param invoiceType 发票类型
     */
    protected boolean existTask(String taxNo, Date taxperiodDate, long invoiceType) {
        //增量下载任务表
        QFilter taxFilter = new QFilter("tax_no", "=", taxNo).and("sync_type", "=", SYNC_TYPE_TAXPERIOD);
        // Only logs whose start date equals the requested tax period exactly are matched.
        taxFilter.and("invoice_startdate", "=", taxperiodDate);
        // An invoiceType of 0 or less leaves out the type filter, so logs of every type for that
        // period count.
        if (invoiceType > 0) {
            taxFilter.and("invoice_type", "=", invoiceType);
        }
        // Fetches at most the 15 newest matching logs, newest first.
        DynamicObjectCollection queryDownLogs = QueryServiceHelper.query("rim_down_log", "id,gov_status,createtime", taxFilter.toArray(), "createtime desc", 15);
        if (CollectionUtils.isEmpty(queryDownLogs)) {
            return false;
        }
        Date nowDate = new Date();
        for (DynamicObject queryDownLog : queryDownLogs) {
            String govStatus = queryDownLog.getString("gov_status");
            // Any of those logs still in the handling state means a task already exists.
            if (InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING.equals(govStatus)) {
                return true;
            }
        }
        // The age check uses only the newest log, because of the descending createtime order.
        Date createtime = queryDownLogs.get(0).getDate("createtime");
        if (createtime != null) {
            // The minimum gap between requests comes from "taxperiod_down_hours", with 12 passed
            // as the fallback; for example, a log created at 08:00 blocks new requests until 20:00
            // inclusive.
            int hours = InvoiceDownloadConstant.getPageSizeFromConfig(12, "taxperiod_down_hours");
            Date date = DateUtils.addHour(createtime, hours);
            //最近一次申请后未超过配置小时数，不能重新申请
            if (nowDate.compareTo(date) <= 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkOffFlag(String taxNo) {
        return super.checkOffFlag("2", taxNo);
    }

    /**
     * 插入同步台账
     *
     * @param orgId      组织id
     * @param taxNo      税号
     * @param startDate  只查目标转地开始时间
     * @param batchNo    批次号
     * @param dataJson   返回参数
     */
    protected void insertHeaderSyncLog(Long orgId, String taxNo, Date startDate, String batchNo, String syncType, JSONObject dataJson) {
        // Passes null begin and end dates, so the batches written have no invoice date range.
        insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, syncType, dataJson, null, null);
    }

    /**
     * 插入同步台账
     *
     * @param orgId         组织id
     * @param taxNo         税号
     * @param startDate     只查目标转地开始时间
     * @param batchNo       批次号
     * @param dataJson      返回参数
     * @param beginDate     重新下载 开票时间beginDate 到endDate
     * @param endDate
     */
    protected void insertHeaderSyncLog(Long orgId, String taxNo, Date startDate, String batchNo, String syncType, JSONObject dataJson, Date beginDate, Date endDate) {
        // With no data nothing is written and no receipt is sent, even for the incremental type.
        JSONArray dataArray = dataJson.getJSONArray("data");
        if (CollectionUtils.isEmpty(dataArray)) {
            return;
        }
        logger.info("表头下载入同步台账日志表:{},下载类型{},发票数量:{}", taxNo, syncType, dataArray.size());
        String taskNo = dataJson.getString("taskNo");
        //类型15的过路票单独建批次
        JSONArray tollInvoices = new JSONArray();
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            String invoiceType = invoice.getString("invoiceType");
            if (InputInvoiceTypeEnum.TOLL_INVOICE.getAwsType().equals(invoiceType)) {
                tollInvoices.add(invoice);
            }
        }
        if (!CollectionUtils.isEmpty(tollInvoices)) {
            String tollBatchNo = getDownBatchNo();
            DynamicObject syncLog = getDownLogDynamicObject(tollBatchNo, taskNo, orgId, taxNo, tollInvoices.size(), syncType);
            syncLog.set("invoice_startdate", beginDate);
            syncLog.set("invoice_enddate", endDate);
            insertHeaderSyncAccount(syncLog, startDate, tollInvoices);
            // Removing the toll invoices changes the data array inside the caller's dataJson as
            // well.
            dataArray.removeAll(tollInvoices);
        }

        // If every invoice was a toll invoice, only the receipt step remains.
        if (CollectionUtils.isEmpty(dataArray)) {
            //增量回执
            if (SYNC_TYPE_HEAD.equals(syncType)) {
                returnReceipt(taxNo, taskNo, orgId);
            }
            return;
        }
        Integer pageSize = 1000;
        Integer totalDownNum = dataArray.size();
        if (totalDownNum > pageSize) {
            //分页写入同步台账
            int page = totalDownNum % pageSize == 0 ? totalDownNum / pageSize : totalDownNum / pageSize + 1;
            JSONArray subDataArray = null;

            for (int i = 0; i < page; i++) {
                if (i != page - 1) {

                    subDataArray = ListUtils.subJSONArray(dataArray, i * pageSize, (i + 1) * pageSize);
                } else {
                    // The last page ends at the total count, because it may be shorter than
                    // pageSize.
                    subDataArray = ListUtils.subJSONArray(dataArray, i * pageSize, totalDownNum);
                }
                //创建一个批次表
                batchNo = getDownBatchNo();
                // Each page gets its own new batch number, so the batchNo passed in is used only
                // when there are 1000 invoices or fewer.
                DynamicObject syncLog = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, subDataArray.size(), syncType);
                syncLog.set("invoice_startdate", beginDate);
                syncLog.set("invoice_enddate", endDate);
                insertHeaderSyncAccount(syncLog, startDate, subDataArray);
            }
        } else {
            //创建同步日志批次对象
            DynamicObject syncLog = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, dataArray.size(), syncType);
            syncLog.set("invoice_startdate", beginDate);
            syncLog.set("invoice_enddate", endDate);
            //处理返回消息,加载到同步台账
            insertHeaderSyncAccount(syncLog, startDate, dataArray);
        }
        //增量回执
        if (SYNC_TYPE_HEAD.equals(syncType)) {
            // The receipt goes out only after all batches are written, and only for sync type "1".
            returnReceipt(taxNo, taskNo, orgId);
        }

    }

    /**
     * Sends the "07" receipt naming the taskNo from the query response; the reply is only logged,
     * so a failed receipt does not stop the caller.
     */
    private void returnReceipt(String taxNo, String taskNo, Long orgId) {
        JSONObject postData = new JSONObject();
        postData.put("taxNo", taxNo);
        postData.put("synctype", "07");
        postData.put("synccondition", taskNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct("2", orgId);
        JSONObject resultJson = deductService.queryInvoices(postData);
        logger.info("增量回执返回:{}", resultJson);
    }


}

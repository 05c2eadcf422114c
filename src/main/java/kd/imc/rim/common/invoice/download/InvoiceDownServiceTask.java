/*
 * Downloads invoices for a list of download logs under a copied request context, and stops early
 * once too many results fail the configuration check. Only logs in the unfinished or handling
 * government status are downloaded, each through InvoiceDownHelper.downInvoice, and the rest are
 * passed over. When the count of failing results reaches downMaxNum, the logs after the current
 * one get its description and its tax number is returned. Otherwise an empty string is returned.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.DeductionUtils;

public class InvoiceDownServiceTask implements Callable<String> {

    private static Log LOGGER = LogFactory.getLog(InvoiceDownServiceTask.class);

    private RequestContext rc;
    private List<DynamicObject> downLogs;
    private int downMaxNum;

    public InvoiceDownServiceTask(RequestContext rc, List<DynamicObject> downLogs, int downMaxNum) {
        this.rc = rc;
        this.downLogs = downLogs;
        this.downMaxNum = downMaxNum;
    }

    @Override
    public String call() throws Exception {
        // The context is set before the empty check, so it is in place even when there is nothing
        // to download.
        RequestContext.copyAndSet(rc);
        if (CollectionUtils.isEmpty(downLogs)) {
            return "";
        }
        int index = 0;//索引
        int errorNum = 0;
        for (DynamicObject dynamicObject : downLogs) {
            String govStatus = dynamicObject.getString("gov_status");
            if (!InvoiceDownloadConstant.GOV_STATUS_INOUT_UNFINISH.equals(govStatus) && !InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING.equals(govStatus)) {
                continue;
            }
            // index counts downloaded logs only. The log line prints index + 1.
            index++;
            JSONObject result = InvoiceDownHelper.downInvoice(dynamicObject, rc);
            // A null result is logged as the FAIL code. Otherwise errcode and description are
            // joined with no separator.
            String errcode = result != null ? result.getString("errcode") + result.getString("description") : ErrorType.FAIL.getCode();
            LOGGER.info("下载返回数据{}-index:{}-{}-{}", dynamicObject.getString("tax_no"), index + 1, dynamicObject.getString("batch_no"), errcode);

            if (DeductionUtils.isNotConfig(result)) {
                errorNum++;
            }
            // errorNum never resets, so the failures need not be consecutive: with downMaxNum 3,
            // the third failing result stops the loop. A downMaxNum of 0 or less stops after the
            // first downloaded log, whatever its result.
            if (errorNum >= downMaxNum) {
                if (result != null){
                    // The logs left are those after the current one in the list, skipped ones included.
                    List<DynamicObject> downLogsNew = downLogs.subList(downLogs.indexOf(dynamicObject) + 1,downLogs.size());
                    InvoiceDownHelper.updateDescription(downLogsNew,result.getString("description"));
                }
                // The returned tax number tells the caller which taxpayer hit the limit. An empty
                // string means the list ended without reaching it.
                return dynamicObject.getString("tax_no");
            }


        }
        return "";
    }

}

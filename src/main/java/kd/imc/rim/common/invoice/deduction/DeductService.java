/*
 * Base class for deduction channels. Each public method builds or forwards a JSON body and sends
 * it under a fixed message type through the abstract post, which each subclass implements with its
 * own transport. A subclass can also override a public method to swap the message type, as
 * NewEtaxDeductService does for full downloads. orgId is set once in the constructor and is the
 * only state; post implementations read it.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 抵扣通道服务：按消息类型请求发票云，各通道决定请求方式与申请、下载所用的消息类型
 */
public abstract class DeductService {

    private static final Log LOGGER = LogFactory.getLog(DeductService.class);

    protected Long orgId;

    protected DeductService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 以本通道的方式发送一种消息类型的请求
     */
    protected abstract JSONObject post(String msgType, JSONObject body);

    /**
     * 当前税款所属期（yyyyMM），获取失败时为空
     */
    public String syncGetTaxperiod(String taxNo) {
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        JSONObject result = post("fpdk_getTaxPeriod", body);
        LOGGER.info("获取税期结果:{},{}", taxNo, result);
        // A failed response or missing data gives an empty string instead of null.
        if (!ResultContant.isSuccess(result) || result.getJSONObject("data") == null) {
            return "";
        }
        // Returns whatever skssq holds, which can still be null if data lacks that key.
        return result.getJSONObject("data").getString("skssq");
    }

    /**
     * 某税期（yyyy-MM）的抵扣统计，data 为该税期已抵扣的发票
     */
    public JSONObject queryHistoryStatistics(String taxNo, String period) {
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        body.put("period", period);
        return post("fpdk_getStatisticTable", body);
    }

    /**
     * 发票查询，按 synctype：04 抵扣状态，06 增量表头，07 增量回执
     */
    public JSONObject queryInvoices(JSONObject postData) {
        // postData is forwarded unchanged, so the caller supplies synctype and every other query
        // field itself.
        return post("fpdk_queryInvoices", postData);
    }

    /**
     * 进销项全量发票下载申请，data 带任务号
     */
    public JSONObject applyFullInvoice(JSONObject requestMap) {
        return post("fpdk_downloadInvoicesApply", requestMap);
    }

    /**
     * 按任务号分页下载发票，带 totalElement、data
     */
    public JSONObject downFullInvoice(JSONObject param) {
        return post("fpdk_downloadInvoicesQuery", param);
    }

    /**
     * 发票文件下载申请（dataType、invoiceType、startTime、endTime），data 带任务号 batchNo
     */
    public JSONObject applyInvoiceFile(JSONObject param) {
        return post("new_fpdk_inputDownloadFileApply", param);
    }

    /**
     * 按任务号分页下载发票文件，带 totalPage、data
     */
    public JSONObject downInvoiceFile(JSONObject param) {
        return post("new_fpdk_inputDownloadFileQuery", param);
    }
}

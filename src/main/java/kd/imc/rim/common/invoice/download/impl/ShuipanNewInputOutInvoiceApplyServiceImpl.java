/*
 * Applies for an input/output download through ShuipanNewDeductService and passes the outcome to
 * the inherited dealResult. A successful answer that carries data is first converted through
 * convertApplyResult, using its batch number and the requested type and date range. Any other
 * non-null answer goes to dealResult unchanged.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 水盘新接口进销项申请
 */
public class ShuipanNewInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(ShuipanNewInputOutInvoiceApplyServiceImpl.class);

    @Override
    public void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType,
                                         Long orgId, String taxNo, Date begin, Date end) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("dataType", dataType);
        param.put("invoiceType", invoiceType);
        param.put("startTime", DateUtils.format(begin));
        param.put("endTime", DateUtils.format(end));
        JSONObject result = new ShuipanNewDeductService(orgId).applyFullInvoice(param);
        LOGGER.info("水盘进销项申请结果:{},{}", taxNo, result);
        // A null answer returns without calling dealResult, so nothing is recorded for this logId.
        if (result == null) {
            return;
        }
        if (ResultContant.isSuccess(result) && result.getJSONObject("data") != null) {
            // Only batchNo is taken from the data; the rest of the response is replaced by the
            // converted result.
            result = convertApplyResult(result.getJSONObject("data").getString("batchNo"), dataType, invoiceType, begin, end);
        }
        dealResult(result, initDynamicObject, logId, orgId, taxNo, invoiceType, null);
    }
}

/*
 * Requests full invoice downloads through the Holytax deduction service. applyInputOutDownInvoice
 * builds the request from the tax number, invoice type, data type and date range, then turns any
 * exception into an error result. Certain failure messages stop the application by throwing; every
 * other result goes to the inherited dealResult. checkDownCustom excludes type "87" before it
 * defers to the parent's checks.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;

public class HolytaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {
    private static final Log LOGGER = LogFactory.getLog(HolytaxInputOutInvoiceApplyServiceImpl.class);

    /**
     * 申请进销项发票下载
     *
     * @param logId             日志请求Id
     * @param initDynamicObject 初始化对象
     * @param invoiceType       1已开发票 2已收发票
     * @param dataType          1: 入账日期; 2:开票日期
     * @param begin             开始时间
     * @param end               结束时间
     */
    @Override
    public void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject,
                                         String invoiceType, String dataType, Long orgId, String taxNo, Date begin, Date end) {
        JSONObject requestMap = new JSONObject();
        requestMap.put("taxNo", taxNo);
        // The invoice type and data type are passed through unchanged as the fplxs and sjlxs
        // fields, and the two dates are formatted with DateUtils.format.
        requestMap.put("fplxs", invoiceType);
        requestMap.put("sjlxs", dataType);
        requestMap.put("kprqq", DateUtils.format(begin));
        requestMap.put("kprqz", DateUtils.format(end));
        DeductService deductService = new HolytaxDeductService(orgId);
        JSONObject resultJson = null;
        try {
            // A MsgException keeps its code and message; any other exception becomes code "0202",
            // so later steps always see a result object.
            resultJson = deductService.applyFullInvoice(requestMap);
        } catch (MsgException e) {
            //申请失败记录错误日志
            resultJson = ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
            LOGGER.info("进销项申请失败:{},{}", taxNo, resultJson);
        } catch (Exception e) {
            resultJson = ResultContant.createJSONObject("0202", ResManager.loadKDString("进销项申请失败", "HolytaxInputOutInvoiceApplyServiceImpl_0", "imc-rim-common"));
            LOGGER.error("进销项申请失败:" + taxNo, e);
        }
        // A null result can only come from applyFullInvoice returning null; in that case nothing
        // is recorded.
        if (resultJson == null) {
            return;
        }
        String description = resultJson.getString("description");

        //以下失败原因直接抛出，结束申请
        boolean isEndApply = !ResultContant.isSuccess(resultJson) && (StringUtils.contains(description, "全电试点企业") || StringUtils.contains(description, "证书状态标记有误") || StringUtils.contains(description, "未配置软证书"));
        if (isEndApply) {
            // Throwing here skips dealResult, so such failures reach the caller as an exception
            // instead of being recorded.
            throw new MsgException(resultJson.getString("errcode"), description);
        }
        //处理申请结果
        dealResult(resultJson, initDynamicObject, logId, orgId, taxNo, invoiceType, null);
    }

    /**
     * 发票类型87不申请
     */
    @Override
    public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
        // Type "87" is rejected before the parent's checks run; every other type is decided by the
        // parent.
        if ("87".equals(invoiceType)) {
            return false;
        }
        return super.checkDownCustom(inout, invoiceType, taxNo);
    }


}

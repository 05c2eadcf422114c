/*
 * Submits a bulk download request for one invoice type and date range to the collection service
 * and, on success, turns the returned serial number into an apply result for dealResult. Customs
 * payment invoices use their own api_type and date keys, while other types also send the external
 * type code and the data kind. Exceptions from the dispatch are turned into error result objects
 * rather than rethrown. Only a successful result that carries data goes on to convertApplyResult
 * and dealResult.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 乐企进销项申请下载接口实现类
 */
public class LqInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(LqInputOutInvoiceApplyServiceImpl.class);

    @Override
    public void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType,
                                         Long orgId, String taxNo, Date begin, Date end) {

        JSONObject param = new JSONObject();
        JSONObject result;
        LOGGER.info("applyInputOutDownInvoice invoiceType:{}", invoiceType);
        // The external type string is mapped to the internal code so the customs payment case can
        // be told apart from ordinary invoices.
        Long type = InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoiceType);
        param.put("nsrsbh", taxNo);
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(type)) {
            // Both ends of the range are formatted as yyyyMMdd strings, which is the form the
            // request keys expect.
            param.put("tfrqq", DateUtils.format(begin, "yyyyMMdd"));
            param.put("tfrqz", DateUtils.format(end, "yyyyMMdd"));
            param.put("api_type", "PLHGJKSXZSQ");
        } else {
            String lqType = InvoiceDownloadConstant.getLqTypeByAwsType(invoiceType);
            param.put("kprqq", DateUtils.format(begin, "yyyyMMdd"));
            param.put("kprqz", DateUtils.format(end, "yyyyMMdd"));
            param.put("fplx", lqType);
            param.put("sjlx", dataType);
            param.put("api_type", "PLFPXZSQ");
        }
        try {
            result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", "InvoiceCollectionService", "send", new Object[]{param});
        } catch (MsgException msgEx) {
            result = ResultContant.createJSONObject(msgEx.getErrorCode(), msgEx.getErrorMsg());
            LOGGER.info("乐企进销项申请失败:{},{}", taxNo, result);
        } catch (Exception ex) {
            result = ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("进销项申请失败", "LqInputOutInvoiceApplyServiceImpl_0", "imc-rim-common", new Object[0]));
            LOGGER.error("乐企进销项申请失败:" + taxNo, ex);
        }
        LOGGER.info("乐企进销项申请结果:{},{}", taxNo, result);
        // A failed result is only logged; dealResult is not called, so initDynamicObject is not
        // updated on that path.
        if (ResultContant.isSuccess(result)) {
            JSONObject dataInfo = result.getJSONObject("data");

            if (dataInfo != null) {
                String lsh = "";
                // The serial number comes back under pclsh for customs payment invoices and under
                // lsh for all other types.
                if (InputInvoiceTypeEnum.HGJKS.getCode().equals(type)) {
                    lsh = dataInfo.getString("pclsh");
                } else {
                    lsh = dataInfo.getString("lsh");
                }
                // The raw response is replaced by the converted apply result, with the external
                // type derived again from the internal code.
                result = convertApplyResult(lsh, dataType, InputInvoiceTypeEnum.getAwsType(type), begin, end);

                dealResult(result, initDynamicObject, logId, orgId, taxNo, invoiceType, null);

            }
        }
    }


}

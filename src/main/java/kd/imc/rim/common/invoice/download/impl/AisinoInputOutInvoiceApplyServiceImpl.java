/*
 * Requests downloads of received (input) invoices for one tax number through the Aisino channel,
 * one day or one date range at a time. applyCurrentData works out a single target day and requests
 * it unless a log for that day shows it is already covered. applyInitHistoryData runs the
 * inherited history requests and then the current month. Each request goes through
 * applyInputOutDownInvoice, which builds a task number, converts the request with
 * convertApplyResult and hands the result to dealResult. checkDownCustom decides which invoice
 * types are worth requesting at all.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

public class AisinoInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {
    private static final Log LOGGER = LogFactory.getLog(AisinoInputOutInvoiceApplyServiceImpl.class);

    /**
     * 申请配置天数之前那一天的数据，已申请到该日期则不再申请
     *
     * @param invoiceType       1已开发票 2已收发票
     * @param dataType          1 入账日期 2开票日期
     */
    @Override
    public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {
        // Reads the day offset from the "aisino_inputout_days" setting, with 1 passed as the
        // fallback, so by default the target is yesterday.
        int days = InvoiceDownloadConstant.getPageSizeFromConfig(1, "aisino_inputout_days");
        Date firstDay = DateUtils.addDay(new Date(), -days);
        // The date is cut back to the start of the day, so the begin and end passed below are the
        // same midnight; for example, with days = 1 on the 10th, both are the 9th at 00:00.
        firstDay = DateUtils.getDayStart(firstDay);

        // Looks up an unfinished log for this tax number, invoice type, data type and target day;
        // only the left side of the returned pair is used.
        DynamicObject logDynamicObject = getLogDynamicObject(taxNo, invoiceType, dataType, InvoiceDownloadConstant.GOV_STATUS_INOUT_UNFINISH, firstDay, firstDay)
.getLeft();
        if (logDynamicObject != null) {
            Date downEndDate = logDynamicObject.getDate("invoice_enddate");
            // A new request is sent only when the logged end date is still earlier than the target
            // day; a log that already reaches that day suppresses the request.
            if (downEndDate.before(firstDay)) {
                applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, firstDay);
            }
        } else {
            applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, firstDay);
        }
    }

    /**
     * 申请历史数据采集
     *
     * @param invoiceType 1已开发票 2已收发票
     *                    dataType 1 入账日期 2开票日期
     */
    @Override
    public void applyInitHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType,
                                     Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // An empty or null list of history ranges skips both the inherited history requests and
        // the current-month request below.
        if (CollectionUtils.isEmpty(initDateList))
            return;
        super.applyInitHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, initDateList);
        //当月
        applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, DateUtils.getFirstDateOfMonth(new Date()),
                new Date());
    }

    /**
     * @param invoiceType       1已开发票 2已收发票
     * @param dataType          1 入账日期 2开票日期
     */
    @Override
    public void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType,
                                         Long orgId, String taxNo, Date begin, Date end) {
        //生成任务号
        String rwh = UUID.getBatchNoByTaxNo(taxNo);
        // Passing a null logId means dealResult gets no existing log to attach this result to.
        JSONObject resultJson = convertApplyResult(rwh, dataType, invoiceType, begin, end);
        dealResult(resultJson, initDynamicObject, logId, orgId, taxNo);
    }


    @Override
    public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
        // A false result means this invoice type is not requested; the checks below run in order
        // and the first failing one decides.
        if (StringUtils.isEmpty(invoiceType)) {
            return false;
        }
        //金税 只用于进项项查询入账
        if (!InvoiceDownloadConstant.DATA_TYPE_INPUT.equals(inout)) {
            return false;
        }
        //金税 过滤电子纸票
        if (InvoiceDownloadConstant.isElectricPaper(invoiceType)) {
            return false;
        }
        //电子普票、电子专票需开启配置才申请
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)) {
            // Electronic ordinary and special invoices pass only when the "rim_hx_e_invoice"
            // setting for this tax number is exactly "1"; a missing value also rejects them.
            String config = ImcConfigUtil.getValue("rim_hx_e_invoice", taxNo);
            if (!"1".equals(config)) {
                return false;
            }
        }
        //可抵扣发票才申请
        Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        // Maps the channel's type code to the internal invoice type and allows the request only if
        // that type is deductible.
        return InputInvoiceTypeEnum.canDeduction(invoiceTypeLong);
    }
}

/*
 * Records a header-download task for a single tax period in the download log; it does not fetch
 * invoices itself. The period comes from the caller's "taxPeriod" parameter if it is non-empty,
 * otherwise from the deduction service, otherwise from DeductionConstant.getSkssq. If a task for
 * the same tax number, period and invoice type already exists, nothing is written. Otherwise a new
 * log record is saved in the in-handling state. down() passes only the tax number, so it always
 * goes through this lookup chain.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

public class NewEtaxTaxperiodInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    private static Log logger = LogFactory.getLog(NewEtaxTaxperiodInvoiceDownServiceImpl.class);


    @Override
    public boolean checkOffFlag(String taxNo) {
        // Uses the parent's two-argument check with the fixed code "4"; subclasses override this
        // with their own code.
        return super.checkOffFlag("4", taxNo);
    }

    @Override
    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return downByParam(taxNo, orgId, startDate, requestContext, param);
    }

    public JSONObject downByParam(String taxNo, Long orgId, Date startDate, RequestContext requestContext, JSONObject param) {
        // A zero org id is replaced by the org of the request context.
        if (orgId == 0) {
            orgId = requestContext.getOrgId();
        }
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        try {
            logger.info("下载增值税表头{}", taxNo);
            NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
            String taxperiod = param.getString("taxPeriod");
            // A missing invoice type becomes an empty string, so the type lookup below always
            // receives a non-null value.
            String invoiceType = Optional.ofNullable(param.getString("invoiceType")).orElse("");
            // The deduction service is queried only when no non-empty period was passed in,
            // because orElseGet calls it lazily.
            taxperiod = Optional.ofNullable(taxperiod).filter(StringUtils::isNotEmpty).orElseGet(() -> deductService.syncGetTaxperiod(taxNo));
            if (StringUtils.isEmpty(taxperiod)) {
                taxperiod = DeductionConstant.getSkssq(taxNo);
            }
            if (StringUtils.isEmpty(taxperiod)) {
                // If all period sources come back empty, error "0002" is returned and no log is
                // written.
                return ResultContant.createJSONObject("0002", ResManager.loadKDString("获取税期失败", "NewEtaxTaxperiodInvoiceDownServiceImpl_1", "imc-rim-common"));
            }
            Date taxperiodDate = DateUtils.stringToDate(taxperiod, "yyyyMM");
            long longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            // Duplicate guard: the same tax number, period and type returns plain success without
            // creating a second task.
            if (existTask(taxNo, taxperiodDate, longType)) {
                return resultJson;
            }
            String batchNo = getDownBatchNo();
            DynamicObject downLog = getDownLogDynamicObject(batchNo, UUID.getBatchNoByTaxNo(taxNo), orgId, taxNo, 0, SYNC_TYPE_TAXPERIOD);
            downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
            // The type fields are filled only when the lookup yields a positive type; otherwise
            // the task is left untyped.
            if (longType > 0) {
                downLog.set("invoice_type", longType);
                downLog.set("aws_invoice_type", invoiceType);
            }
            // Start and end dates are both set to the period date, so the task spans exactly one
            // period.
            downLog.set("invoice_startdate", taxperiodDate);
            downLog.set("invoice_enddate", taxperiodDate);
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        } catch (Exception e) {
            // Any failure, including a period string that does not parse as yyyyMM, is logged and
            // turned into a FAIL result instead of being thrown.
            logger.error("下载表头发票失败" + taxNo, e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载表头发票失败", "NewEtaxTaxperiodInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        return resultJson;
    }
}

/*
 * Queries history statistics for the current tax period and, on success, records a header sync log
 * for that period. The period comes from the type "2" deduction service, falling back to
 * DeductionConstant.getSkssq. An existing task for the period stops processing with plain success.
 * A missing period or any exception inside the try block becomes a FAIL result.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DateUtils;

public class TaxperiodInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {
	
	private static Log logger = LogFactory.getLog(TaxperiodInvoiceDownServiceImpl.class);
	
	@Override
	protected JSONObject down(String taxNo, Long orgId, Date startDate,RequestContext requestContext) {

		if(orgId == 0){
			orgId = requestContext.getOrgId();
		}
		JSONObject resultJson = ResultContant.createSuccessJSONObject();
		// The service is created outside the try, so a failure while constructing it is not
		// converted into a FAIL result.
		DeductService deductService = DeductServiceFactory.newInstanceForDeduct("2",orgId);
		try {
			String taxperiod = deductService.syncGetTaxperiod(taxNo);
			if(StringUtils.isEmpty(taxperiod)){
				taxperiod = DeductionConstant.getSkssq(taxNo);
			}
			if(StringUtils.isNotEmpty(taxperiod)){
				Date taxperiodDate = DateUtils.stringToDate(taxperiod,"yyyyMM");
				// The duplicate check uses type 0L for this tax number and period.
				if(existTask(taxNo,taxperiodDate,0L)){
					return resultJson;
				}
				// The yyyyMM period is reformatted as yyyy-MM for the statistics query, so
				// "YYYYMM" becomes "YYYY-MM".
				resultJson = deductService.queryHistoryStatistics(taxNo,DateUtils.format(taxperiodDate, "yyyy-MM"));
				
				if(resultJson != null && ResultContant.isSuccess(resultJson)){
					String batchNo = getDownBatchNo();
					// The raw period string is stored as taskNo before logging, so it appears both
					// in the sync log and in the returned result.
					resultJson.put("taskNo", taxperiod);
					// The period date is used as both the start and the end of the logged range;
					// startDate is passed through unchanged.
					insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, SYNC_TYPE_TAXPERIOD, resultJson, taxperiodDate, taxperiodDate);
				}
			} else {
				resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("获取当前税期失败", "TaxperiodInvoiceDownServiceImpl_0", "imc-rim-common"));
			}
		} catch (Exception e) {
			logger.error("下载税期发票失败" + taxNo, e);
			resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载税期发票失败", "TaxperiodInvoiceDownServiceImpl_1", "imc-rim-common") );
		}
		return resultJson;
	}
}

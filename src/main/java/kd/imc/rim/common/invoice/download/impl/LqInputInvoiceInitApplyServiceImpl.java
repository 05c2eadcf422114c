/*
 * Applies to the Lq deduction service for unselected input-invoice initialisation data for one tax
 * number. divideObject takes a lock per tax number and runs applyCurrentData once with an empty
 * aws type and once with the HGJKS aws type. applyCurrentData reads this month's rim_down_log rows
 * to decide whether to apply, and applyInputOutDownInvoice sends the request and hands the
 * returned pclsh on to convertApplyResult and dealResult.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;

import org.apache.commons.lang.StringUtils;

public class LqInputInvoiceInitApplyServiceImpl extends InputOutInvoiceApplyService {

	private static final Log LOGGER = LogFactory.getLog(LqInputInvoiceInitApplyServiceImpl.class);

	/**
	 * If another caller holds the lock nothing is applied; an exception is only logged, and one
	 * thrown by the first call skips the second.
	 */
	@Override
	public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo,List<Map<String, Date>> initDateList) {
		
		String lockKey = "InvoiceDownInitApplyLock-" + taxNo;
		try (DLock lock = LockUtils.createDLockByMd5(lockKey, "InvoiceDownInitApplyLock")) {
			if (lock.tryLock()) {
				LOGGER.info("开始申请未勾选发票初始化数据:{}", taxNo);
				applyCurrentData(initDynamicObject, "", InvoiceDownloadConstant.DATA_TYPE_INPUT_INIT, orgId, taxNo);
				applyCurrentData(initDynamicObject, InputInvoiceTypeEnum.HGJKS.getAwsType(), InvoiceDownloadConstant.DATA_TYPE_INPUT_INIT, orgId, taxNo);
			}
		} catch (Exception e) {
			LOGGER.error("乐企初始化申失败:" + taxNo, e);
		}

	}

	@Override
	public void applyCurrentData(DynamicObject initDynamicObject,String invoiceType, String dataType, Long orgId, String taxNo) {
		// 取开票日期下载
		QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));
		QFilter dataTypeFilter = new QFilter("inout", "=", dataType);
		QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
		Date startDate, endDate;
		endDate = new Date();
        // A negative configured value falls back to 2 months; with 2, a run in any month M starts
        // on the first day of month M-2 and ends at the current moment.
        int month = InvoiceDownloadConstant.getPageSizeFromConfig(2, "input_init_current");
        if(month < 0) {
        	month = 2;
        }
        startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(endDate, -month));
		// Only logs whose invoice_enddate falls in the current calendar month are matched, newest
		// first: none found starts a new application, a latest log in apply-fail status is applied
		// again under its id, and any other status leaves it alone.
		QFilter startFilter = new QFilter("invoice_enddate", ">=", DateUtils.getFirstDateOfMonth(endDate));
		QFilter endFilter = new QFilter("invoice_enddate", "<=", DateUtils.getLastDateOfMonth(endDate));
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log",
				"id,taskno,invoice_type,gov_status,invoice_enddate,download_errcode,apply_date",
				new QFilter[] { invoiceTypeFilter, dataTypeFilter, taxNoFilter, startFilter, endFilter }, "invoice_enddate desc");
		if (!CollectionUtils.isEmpty(collection)) {

			DynamicObject latestLog = collection.get(0);
			String govStatus = latestLog.getString("gov_status");
			if (InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL.equals(govStatus)) {
				// initDynamicObject is not passed on; both calls hand null to
				// applyInputOutDownInvoice.
				applyInputOutDownInvoice(latestLog.getLong("id"),null,invoiceType,dataType, orgId, taxNo, startDate, endDate);
			}
		} else {
			applyInputOutDownInvoice(null, null, invoiceType, dataType, orgId, taxNo, startDate, endDate);
		}
	}

	@Override
	public void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType,
			String dataType, Long orgId, String taxNo, Date start, Date end) {
		JSONObject param = new JSONObject();

		param.put("api_type", "WGXSJCSHQDXZSQDKGX");
		param.put("nsrsbh", taxNo);
		param.put("ywlx", "01");
		param.put("pzzl", "01");
		// pzzl is 03 for HGJKS and 01 for the other kind.
		if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
			param.put("pzzl", "03");
		}
		// Only the start month goes to the service as kpyf; the end date is used only in
		// convertApplyResult.
		param.put("kpyf", DateUtils.format(start, "yyyyMM"));
		JSONObject result = null;
		try {
			// A non-empty canned reply under "Lq-" plus the api_type stands in for the
			// DeductApiService call.
			String unitTestResult = CommonUtils.getUnitTestResult("Lq-",param.getString("api_type"));
			if (StringUtils.isNotEmpty(unitTestResult)) {
				result = JSONObject.parseObject(unitTestResult);
			}else
				result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", "DeductApiService", "send",
					new Object[] { param });
		} catch (Exception e) {
			// A thrown call becomes a 0203 failure, so it is logged below and no result handling
			// runs.
			LOGGER.error("未勾选初始化申请失败" + taxNo, e);
			result = ResultContant.createJSONObject("0203", ResManager.loadKDString("未勾选初始化申请失败", "LqInputInvoiceInitApplyServiceImpl_0", "imc-rim-common"));
		}
		
		LOGGER.info("初始化申请返回{}-{}",taxNo,result);
		// Only a successful reply goes on; its pclsh, with dataType, type and dates, goes to
		// convertApplyResult, whose output dealResult handles for logId.
		if(ResultContant.isSuccess(result)) {
			JSONObject data = result.getJSONObject("data");
			String pclsh = data.getString("pclsh");
			result = convertApplyResult(pclsh, dataType, invoiceType, start, end);
			dealResult(result, initDynamicObject, logId, orgId, taxNo);
		}
	}
	
	

}

/*
 * Static helpers around invoice download logs. downInvoice sends a log row to a download service
 * according to its inout value. updateSuccessStatus recounts successful account rows per batch.
 * dealInvoice passes the downloaded invoices of unfinished accounts to the input or output deal
 * service. updateDescription writes a description onto logs that are still in progress. The rows
 * are linked by batch_no: a log's batch matches rim_down_account rows, whose serial_no values
 * match rim_down_input rows.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.invoice.download.impl.InvoiceTableDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.OutputInvoiceDealService;

public class InvoiceDownHelper {

	private static Log LOGGER = LogFactory.getLog(InvoiceDownHelper.class);

	/**
	 * Same as the four-argument form with login set to false.
	 */
	public static JSONObject downInvoice(DynamicObject logObject, InvoiceDownService downService, RequestContext rc) {
          return downInvoice(logObject, downService, rc, false);
	}

	/**
	 * No preset service is given, so the general branch picks one from the tax number.
	 */
	public static JSONObject downInvoice(DynamicObject logObject, RequestContext rc) {
		return downInvoice(logObject, null, rc, false);
	}
	
	/**
	 * 下载任务前置处理：按下载类型选择下载服务
	 */
	public static JSONObject downInvoice(DynamicObject logObject, InvoiceDownService downService, RequestContext rc, boolean login) {
		// A null log yields error code "0203" instead of an exception.
		if (logObject == null) {
			return ResultContant.createJSONObject("0203", ResManager.loadKDString("数据为空","InvoiceDownHelper_0","imc-rim-common"));
		}
		long start = System.currentTimeMillis();
		String inout = logObject.getString("inout");
		String taxNo = logObject.getString("tax_no");
		JSONObject result = null;
		// Increment types go to LqIncrementDownResultDealTask, and only here are exceptions caught
		// and turned into a "0203" result; the other branches let them propagate.
		if (InvoiceDownloadConstant.DATA_TYPE_INPUT_INCREMENT.equals(inout)|| InvoiceDownloadConstant.DATA_TYPE_OUTPUT_INCREMENT.equals(inout)) {
			LqIncrementDownResultDealTask dealTask = new LqIncrementDownResultDealTask();
			try {
				result = dealTask.invoiceDown(logObject,rc);
			}catch (Exception e){
				result = ResultContant.createJSONObject("0203",
						String.format(ResManager.loadKDString("增量下载失败:%1$s","InvoiceDownHelper_1","imc-rim-common"), e.getMessage()));
				LOGGER.error("下载增量发票失败:" + logObject.get("batch_no"), e);
			}
		} else if (InvoiceDownloadConstant.DATA_TYPE_INPUT_INIT.equals(inout)) {
			// The factory returns an init download service only for dk type "5", so other tax
			// numbers get the "not supported" result.
			InvoiceDownService downServiceInit = InvoiceDownServiceFactory.newInstanceForDown(InvoiceDownloadConstant.DOWN_TYPE_INPUT_INIT, taxNo);
			if (downServiceInit == null) {
				return ResultContant.createJSONObject("0203",
						String.format(ResManager.loadKDString("税号[%s]不支持初始化下载","InvoiceDownHelper_2","imc-rim-common"), taxNo));
			}
			result = downServiceInit.invoiceDown(logObject, rc);
		} else if (InvoiceDownloadConstant.DATA_TYPE_INPUTTABLE.equals(inout)) {
			InvoiceDownService downTable = new InvoiceTableDownServiceImpl(login);
			result = downTable.invoiceDown(logObject, rc);
		} else if (InvoiceDownloadConstant.DATA_TYPE_INPUT_DOWN_FILE.equals(inout) || InvoiceDownloadConstant.DATA_TYPE_OUTPUT_DOWN_FILE.equals(inout)) {
			// The factory offers file download only for dk type "4".
			InvoiceDownService downFileService = InvoiceDownServiceFactory.newInstanceForDown(InvoiceDownloadConstant.DOWN_TYPE_INVOICE_FILE_DOWN, taxNo,login);
			if (downFileService == null) {
				return ResultContant.createJSONObject("0203",
						String.format(ResManager.loadKDString("税号[%s]不支持文件下载","InvoiceDownHelper_3", "imc-rim-common"), taxNo));
			}
			result = downFileService.invoiceDown(logObject, rc);
		} else {
			// The caller's downService is used only in this fallback branch, and the other inout
			// values ignore it.
			if (downService == null) {
				downService = InvoiceDownServiceFactory.newInstanceForDown(InvoiceDownloadConstant.DOWN_TYPE_INOUTPUT, taxNo,login);
			}
			if (downService == null) {
				return ResultContant.createJSONObject("0203",
						String.format(ResManager.loadKDString("税号[%s]不支持下载","InvoiceDownHelper_4", "imc-rim-common"), taxNo));
			}
			result = downService.invoiceDown(logObject, rc);
		}
		// Elapsed milliseconds are logged only for paths that reach this point, not for the early
		// returns.
		LOGGER.info("{}-{}下载耗时:{}", logObject.getString("tax_no"), logObject.get("batch_no"), (System.currentTimeMillis() - start));
		return result;
	}

	/**
	 * 更新状态，政府接口处理成功，本地处理部分成功时，或者全部成功时
	 */
	public static void updateSuccessStatus(DynamicObject[] downLogs) {
		if (ObjectUtils.isEmpty(downLogs)) {
			return;
		}
		List<String> list = Arrays.asList(InvoiceDownloadConstant.UPDATE_STATUS);
		// Only logs whose gov_status is in UPDATE_STATUS are recounted, and the others are neither
		// changed nor saved.
		for (DynamicObject log : downLogs) {
			if (list.contains(log.getString("gov_status"))) {
				int successNum = 0;
				String batchNo = log.getString("batch_no");
				QFilter qFilterNo = new QFilter("batch_no", "=", batchNo);
				DynamicObjectCollection account = QueryServiceHelper.query("rim_down_account", "status", new QFilter[]{qFilterNo});
				for (DynamicObject dynamicObject : account) {
					String status = dynamicObject.getString("status");
					if (InvoiceDownloadConstant.HANDLE_STATUS_SUCC.equals(status) || InvoiceDownloadConstant.HANDLE_STATUS_OVERDUE.equals(status)) {
						successNum++;
					}
				}
				log.set("success_num", successNum);
				log.set("modifytime", new Date());
				// Example: 5 account rows with 4 successful and 1 overdue give successNum 5, which
				// equals the size, so gov_status becomes success. A batch with no account rows
				// also matches, since 0 equals 0.
				if (successNum == account.size()) {
					log.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_SUCC);
				}
				SaveServiceHelper.save(new DynamicObject[]{log});
			}
		}
	}

	/**
	 * 处理发票数据
	 */
	public static void dealInvoice(Set<String> batchNos) {
		if (CollectionUtils.isEmpty(batchNos)) {
			return;
		}
		for (String batchNo : batchNos) {
			QFilter filter = new QFilter("batch_no", "=", batchNo);
			DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_down_account", "id,status,serial_no,data_type_tb", new QFilter[]{filter});
			if (CollectionUtils.isEmpty(accountCollection)) {
				continue;
			}
			// Succeeded accounts are dropped so only the others are dealt with, but overdue ones
			// stay in the list.
			accountCollection.removeIf(s -> InvoiceDownloadConstant.HANDLE_STATUS_SUCC.equals(s.getString("status")));
			if (CollectionUtils.isEmpty(accountCollection)) {
				continue;
			}
			// The first remaining row's data_type_tb stands for the whole batch and filters
			// rim_down_input by inout.
			String dataType = accountCollection.get(0).getString("data_type_tb");
			List<Object> serialNoList = accountCollection.stream().map(s -> s.get("serial_no")).collect(Collectors.toList());
			QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoList);
			QFilter infilter = new QFilter("inout", "=", dataType);
			DynamicObjectCollection inputCollection = QueryServiceHelper.query("rim_down_input", "id", new QFilter[]{serialNoFilter, infilter});
			if (CollectionUtils.isEmpty(inputCollection)) {
				continue;
			}
			List<Object> idList = inputCollection.stream().map(s -> s.get("id")).collect(Collectors.toList());
			InvoiceDealService dealService = null;
			// Input and input file-download types use the input deal service, and every other type
			// is handled as output.
			if (InvoiceDownloadConstant.DATA_TYPE_INPUT.equals(dataType) || InvoiceDownloadConstant.DATA_TYPE_INPUT_DOWN_FILE.equals(dataType)) {
				dealService = new InputInvoiceDealService(RequestContext.get(), idList);
			} else {
				dealService = new OutputInvoiceDealService(RequestContext.get(), idList);
			}
			dealService.deal(RequestContext.get(), idList);
		}
	}

	/**
	 * 更新下载记录描述
	 */
	public static void updateDescription(List<DynamicObject> downLogs, String description) {
		if (CollectionUtils.isEmpty(downLogs) || StringUtils.isEmpty(description)) {
			return;
		}
		// A single service is built for dk type "2" with a fixed tax-number argument, and its
		// setDescription is used for every matching log.
		InvoiceDownService service = InvoiceDownServiceFactory.newInstanceForDownByDkType(InvoiceDownloadConstant.DOWN_TYPE_INOUTPUT, "2", "1");
		List<DynamicObject> updateLogs = new ArrayList<>(8);
		for (DynamicObject dynamicObject : downLogs) {
			String govStatus = dynamicObject.getString("gov_status");
			// Only unfinished or handling logs are changed, and they are saved together in one
			// call at the end.
			if (InvoiceDownloadConstant.GOV_STATUS_INOUT_UNFINISH.equals(govStatus) || InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING.equals(govStatus)) {
				service.setDescription(dynamicObject, description);
				dynamicObject.set("modifytime", new Date());
				updateLogs.add(dynamicObject);
			}
		}
		if (!CollectionUtils.isEmpty(updateLogs)) {
			SaveServiceHelper.save(updateLogs.toArray(new DynamicObject[0]));
		}
	}
}

/*
 * Downloads the initial batch of deduction invoice headers for one tax number from a remote
 * service and records them against a download log. invoiceDown checks an off switch and takes a
 * lock per tax number. It then requests package 1 and, from the result code, sets status fields on
 * the log before saving it once. On success every package passes through
 * insertInputOutDataSyncLog, and packages 2 to packagecount are fetched by downSurplusInvoice,
 * with total_num accumulating on the shared log object. convertInvoiceList maps each header to an
 * internal invoice type before insertSyncInputOutDataAccount stores it.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.file.utils.CompressHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 下载乐企进项初始化发票流码流数据
 */
public class LqInputInvoiceInitDownServiceImpl extends InvoiceDownService {
	
	private static Log LOGGER = LogFactory.getLog(LqInputInvoiceInitDownServiceImpl.class);

	@Override
	public JSONObject invoiceDown(DynamicObject downLog, RequestContext rc, Long orgId, 
			String taxNo) {
		LOGGER.info("下载乐企进项抵扣发票表头{}-{}", taxNo, downLog.get("batch_no"));
		// When the switch for download kind "5" is off for this tax number, a failure is returned
		// before any lock is taken or the log is saved.
		if (checkOffFlag("5", taxNo)) {
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
					ResManager.loadKDString("下载已配置关闭,请重新配置", "LqInputInvoiceInitDownServiceImpl_0", "imc-rim-common", new Object[0]));
		}
		JSONObject jsonParam = new JSONObject();
		JSONObject resultData = null;
		// The lock key holds only the tax number, so downloads for the same taxpayer run one at a
		// time while different tax numbers do not block each other.
		String locker = "rim.lqInputInitdowncollectinvoicedata-" + taxNo;
		
		jsonParam.put("pclsh", downLog.getString("taskno"));
		jsonParam.put("nsrsbh", taxNo);
		jsonParam.put("api_type", "WGXSJCSHQDXZSQFKDKGX");
		// The first request always asks for package 1; downSurplusInvoice later overwrites
		// packageno on this same object for the remaining packages.
		jsonParam.put("packageno", "1");
		JSONObject result = ResultContant.createSuccessJSONObject();
		try {
			///////////加锁
			try (DLock dl = LockUtils.createDLockByMd5(locker, "下载乐企进项抵扣发票表头");){
				// If the lock is not obtained, nothing is saved and the initial success object is
				// returned unchanged.
				if (dl.tryLock()) {
					//1,调用查询接口，判断总发票管数
					result = downLoadInvoices(jsonParam, orgId);
					if (ResultContant.isSuccess(result)) {
						resultData = result.getJSONObject("data");
						int packagecount = resultData.getInteger("packagecount");
						String cljg = resultData.getString("cljg");
						if ("1".equals(cljg)) {//批量获取发票表头成功(解析流码流)
							// total_num is reset before the first package because
							// insertInputOutDataSyncLog adds each package's converted count to it.
							downLog.set("total_num", 0);
							downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD);
							downLog.set("download_errcode", "3");
							insertInputOutDataSyncLog(downLog, resultData, InvoiceDownloadConstant.DATA_TYPE_INPUT);
							//循环处理剩余发票包
							downSurplusInvoice(downLog, jsonParam, packagecount, orgId);
							setDescription(downLog, "");
						} else if ("2".equals(cljg)) {//无可下载的发票
							downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
							downLog.set("download_errcode", "4");
							setDescription(downLog, "");
						} else {//处理失败
							downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
							downLog.set("download_errcode", "7");
							result = ResultContant.createJSONObject("0202", ResManager.loadKDString("处理失败", "LqInputInvoiceInitDownServiceImpl_1", "imc-rim-common", new Object[0]));
							setDescription(downLog, result);
						}
					} else if (result != null && !ErrorType.STATUS_HANDLING.getCode().equals(result.getString("errcode")) && 
							!ErrorType.STATUS_TIMEOUT.getCode().equals(result.getString("errcode"))
							&& !"6999".equals(result.getString("errcode"))) {
						downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
						downLog.set("download_errcode", "7");
						setDescription(downLog, result);
					} else {
						downLog.set("download_errcode", "5");
						setDescription(downLog, result);
					}
					// The log is saved once, after all packages are processed and while the lock
					// is still held.
					SaveServiceHelper.save(new DynamicObject[] { downLog });
				} 
			} ////////////释锁
		} catch (Exception e) {
			// This also catches the MsgException thrown on a decode failure, so the handling
			// status set there is saved here together with the exception message.
			LOGGER.error("下载初始化发票数据失败" + taxNo, e);
			this.setDescription(downLog, e.getMessage());
			SaveServiceHelper.save(new DynamicObject[] { downLog });
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), 
					ResManager.loadKDString("下载初始化发票数据失败", "LqInputInvoiceInitDownServiceImpl_2", "imc-rim-common", new Object[0]));
		}
		return result;
	}
	

	/**
	 * 获取剩余发票包表头
	 */
	private void downSurplusInvoice(DynamicObject downLog, JSONObject jsonParam,
			int packagecount, Long orgId) {
		// A packagecount of 0 or 1 means everything arrived in the package already processed.
		if (packagecount <= 1) {
			return;
		}
		JSONObject result = null;
		JSONObject resultData = null;
		//默认第一包发票已经处理，从第二包开始下载
		for (int i = 2; i <= packagecount; i++) {
			// For packagecount 3, packages 2 and 3 are requested; a package whose response is not
			// a success is skipped with no retry and no status change.
			jsonParam.put("packageno", i);
			result = downLoadInvoices(jsonParam, orgId);
			if (ResultContant.isSuccess(result)) {
				resultData = result.getJSONObject("data");
				insertInputOutDataSyncLog(downLog, resultData, InvoiceDownloadConstant.DATA_TYPE_INPUT);
			}
		}
	}


	/**
	 * 将获取到的响应信息中解析出流水信息插入数据中心
	 *
	 * @param downLog  同步日志
	 * @param dataJson 下载到的发票结果
	 */
	@Override
	public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject dataJson, String inout) {
		// sjl carries a Base64-encoded gzip stream whose decoded text is a JSON array of invoice
		// headers.
		String sjl = dataJson.getString("sjl");
		String dataResult = "";
		try {
			// If decoding throws, the log goes back to downloading (status 6) and the download
			// fails with the reason, so the package is downloaded again.
			dataResult = CompressHelper.decodeBase64AndGZip(sjl);
		} catch (Exception e) {
			downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
			throw new MsgException(e, e.getMessage());
		}
		LOGGER.info("解密数据流：{}", dataResult);
		String batchNo = downLog.getString("batch_no");
		JSONArray dataArray = null;
		// An empty decoded stream only logs the batch and task numbers and leaves total_num
		// untouched.
		if (StringUtils.isNotEmpty(dataResult)) {
			dataArray = JSONArray.parseArray(dataResult);

			Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
			Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
			int totalNum = downLog.getInt("total_num");
			if (!CollectionUtils.isEmpty(dataArray)) {
				// The count uses the converted list, so rows dropped for an unmapped type are not
				// counted: 10 rows with 2 unmapped add 8 to total_num.
				dataArray = convertInvoiceList(dataArray, invoiceType);
				totalNum = totalNum + dataArray.size();
				insertSyncInputOutDataAccount(dataArray, batchNo, InvoiceDownloadConstant.HANDLE_STATUS_UNCHECK, InvoiceDownloadConstant.DATA_TYPE_HEAD, orgId, inout);
			}
			downLog.set("total_num", totalNum);
		} else {
			LOGGER.info("{}-{}解析数据流失败", batchNo, downLog.get("taskno"));
		}

	}

	private JSONArray convertInvoiceList(JSONArray dataArray, Long invoiceType) {
		JSONArray invoiceList = new JSONArray();
		JSONObject invoice = null;
		JSONObject newJson = null;
		for (int i = 0; i < dataArray.size(); i++) {
			invoice = dataArray.getJSONObject(i);

			String invoiceTypeAws = "";
			// For customs payment invoices the type comes from the log, and each row's fplx is
			// ignored.
			if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
				invoiceTypeAws = InputInvoiceTypeEnum.HGJKS.getAwsType();
			} else {
				String fplx = invoice.getString("fplx");
				// Types accepted by isElectricPaper are passed through as they are, while other
				// codes are translated to the internal type.
				if (InvoiceDownloadConstant.isElectricPaper(fplx)) {
					invoiceTypeAws = fplx;
				} else {
					invoiceTypeAws = InputInvoiceTypeEnum.getAwsTypeByLqType(fplx);
				}
			}

			// Rows whose type cannot be mapped are left out of the result.
			if (StringUtils.isNotEmpty(invoiceTypeAws)) {

				newJson = LqConvertUtil.convertInvoiceMainInfo(invoice, invoiceTypeAws);
				// Every converted header is marked as not yet authenticated and tagged as coming
				// from the initial input download.
				newJson.put("authenticateFlag", "0");
				newJson.put("downResource", "inputInit");
				invoiceList.add(newJson);
			}
		}
		return invoiceList;
	}

	@Override
	public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
		// A stored unit-test response keyed by the "Lq-" prefix and the api_type replaces the
		// remote call when one exists.
		String unitTestResult = CommonUtils.getUnitTestResult("Lq-", bodyParam.getString("api_type"));
		if (StringUtils.isNotEmpty(unitTestResult)) {
			return JSONObject.parseObject(unitTestResult);
		}
		return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", "DeductApiService", "send",
				new Object[] { bodyParam });
	}


}

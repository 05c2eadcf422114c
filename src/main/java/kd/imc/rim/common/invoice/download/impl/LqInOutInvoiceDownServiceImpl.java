/*
 * Downloads one batch of invoices from the Lq collection service for a download-log record and
 * stores them. invoiceDown asks for package 1 by the record's taskno, decodes the Base64 and GZip
 * payload, converts it and stores it through insertInputOutDataSyncLog. downSurplusInvoice then
 * fetches packages 2 up to packagecount with the same param object. The record's gov_status,
 * download_errcode, total_num and description are set from the reply's cljg and saved once at the
 * end, and an exception puts back the status read before the call. A distributed lock on the
 * record id lets one caller work a record at a time, while supDataResult, sendRiskApi and mixFpzt
 * merge a separate status query into invoice rows.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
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
import kd.imc.rim.common.invoice.download.LqIncrementDownResultDealTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.file.utils.CompressHelper;

import org.apache.commons.lang.StringUtils;

public class LqInOutInvoiceDownServiceImpl extends InvoiceDownService {

	private static final Log LOGGER = LogFactory.getLog(LqInOutInvoiceDownServiceImpl.class);

	/**
	 * Returns null when the record has no taskno, and a failure object when downloads are switched
	 * off under key "5", the lock is held, cljg is 3 or any step throws. For cljg 1 it returns a
	 * success object holding package one's converted rows, and otherwise the service reply itself.
	 */
	@Override
	public JSONObject invoiceDown(DynamicObject dynamicObject, RequestContext ctx, Long orgId, String taxNo) {
		JSONObject result = null;
		LOGGER.info("乐企-发票下载开始："+taxNo+"，"+dynamicObject.get("batch_no"));
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
		if (checkOffFlag("5", taxNo)) {
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载已配置关闭,请重新配置", "LqInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
		}

		String batchNo = dynamicObject.getString("taskno");
		String awsType = dynamicObject.getString("aws_invoice_type");
		JSONObject param = new JSONObject();
 		if(StringUtils.isEmpty(batchNo)) {
			return null;
		}
		boolean isGetUse = true;
		// HGJKS records are asked for by pclsh under their own api_type and skip the use-flag step
		// below, while every other invoice type goes by lsh.
		if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
			param.put("api_type", "PLHGJKSXZSQFK");
			param.put("pclsh", batchNo);
			isGetUse = false;
		}else {
			param.put("lsh", batchNo);
			param.put("api_type", "PLFPXZSQFK");
		}

		// Kept so the catch block can restore the status the record had before this run.
		String preStatus = dynamicObject.getString("gov_status");
		param.put("nsrsbh", taxNo);
		param.put("packageno", "1");
		// Keyed on the record id, so two calls for the same log record exclude each other while
		// different records can run at once; try-with-resources releases the lock before the catch
		// block runs.
		String lockkey = "rim.lqinoutCollectinvoicedata-" + dynamicObject.get("id");
		try(DLock lock = LockUtils.createDLockByMd5(lockkey, ResManager.loadKDString("下载乐企发票", "LqInOutInvoiceDownServiceImpl_5", "imc-rim-common"))) {
			// When another caller holds the lock, no request is sent, the record is not saved and
			// a "being downloaded" failure is returned.
			if (lock.tryLock()) {
				result = invokeService(param);
				LOGGER.info("乐企-发票下载返回结果：" + result);
				String inout = dynamicObject.getString("inout");
				if (ResultContant.isSuccess(result)) {
					JSONObject data = result.getJSONObject("data");
					// Returns at once, before the save further down, so the description set here
					// is not saved by this method.
					if (data == null){
						result = ResultContant.createJSONObject("0201", ResManager.loadKDString("result data节点为空", "LqInOutInvoiceDownServiceImpl_2", "imc-rim-common"));
						setDescription(dynamicObject, result);
						return result;
					}
					int allPageNum;
					// getInteger gives null when packagecount is absent, and unboxing that null
					// throws, so a missing or non-numeric count falls back to a single package.
					try {
						allPageNum = data.getInteger("packagecount");
					}catch (Exception e){
						allPageNum=1;
					}

					//默认值
					dynamicObject.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD);
					// These defaults are what gets saved when cljg is none of 1, 2 or 3. total_num
					// restarts at 0 so the page counts added later sum to this run only.
					dynamicObject.set("download_errcode", "3");
					dynamicObject.set("total_num",0);
					setDescription(dynamicObject, "");
					//处理结果cljg：1=成功，3=发票归集失败
					String cljg=data.getString("cljg");
					if("1".equals(cljg)) {
						String sjl = data.getString("sjl");
						// An empty sjl marks the record as having no invoices with code 4, but the
						// decode below still runs on it.
						if (StringUtils.isEmpty(sjl)) {
							dynamicObject.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
							dynamicObject.set("download_errcode", "4");
						}
						//解密加数据流
						String dataResult="";
						// A decode failure fails the whole download: the catch below keeps the log's
						// status from before this run, with the reason, so it is downloaded again.
						try{
							dataResult = CompressHelper.decodeBase64AndGZip(sjl);
						}catch (Exception e){
							throw new MsgException(e, e.getMessage());
						}
						LOGGER.info("解密数据流：{}",dataResult);
						// Only a non-empty decoded payload is stored; with an empty one
						// downSurplusInvoice is not called even when packagecount is above 1.
						if(StringUtils.isNotEmpty(dataResult)){
							JSONArray invoiceArray=JSONArray.parseArray(dataResult);
							if(isGetUse) {
								//处理勾选确认账户信息 即使用标志（isuse=true）
								LqIncrementDownResultDealTask dealTask = new LqIncrementDownResultDealTask();
								dealTask.supUseDataResult(invoiceArray, invoiceType, taxNo);
							}
							// The returned result carries only package one's rows; later packages
							// are stored but not added to it.
							result = ResultContant.createSuccessJSONObject();
							JSONArray downData = convertLqInvoice(invoiceType, awsType, invoiceArray);
							result.put("data", downData);

							//当前页面数据入库
							insertInputOutDataSyncLog(dynamicObject, result, inout);
							// Runs after page one is stored, so total_num already holds page one's
							// count when later pages add theirs.
							downSurplusInvoice(dynamicObject, param, allPageNum, taxNo, inout,isGetUse,invoiceType);
						}
					}else if("2".equals(cljg)) {
						dynamicObject.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
						dynamicObject.set("download_errcode", "4");
					}else if("3".equals(cljg)) {
						dynamicObject.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
						dynamicObject.set("download_errcode", "6");
						result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("发票归集失败", "LqInOutInvoiceDownServiceImpl_6", "imc-rim-common"));

					}
				} else {
					setDescription(dynamicObject, result);
					// A reply whose description says the batch serial number does not exist marks
					// the application failed with code 10; other failed replies only record their
					// description and leave gov_status as read.
					if (result != null && "批次流水号不存在".equals(result.getString("description"))) {
						dynamicObject.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
						dynamicObject.set("download_errcode", "10");
					}
				}
				// The single save for all branches above.
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			} else {
				result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
						ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "LqInOutInvoiceDownServiceImpl_3", "imc-rim-common"));
			}
		} catch (Exception e) {
			// Restoring preStatus undoes gov_status only; download_errcode and total_num keep
			// whatever was set before the failure and are saved with the error message.
			LOGGER.error("下载全量发票失败" + taxNo, e);
			dynamicObject.set("gov_status", preStatus);
			setDescription(dynamicObject, e.getMessage());
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载全量发票失败", "LqInOutInvoiceDownServiceImpl_4", "imc-rim-common"));
		}
		return result;
	}

	/**
	 * A non-empty canned reply found under "Lq-" plus the api_type replaces the remote call;
	 * otherwise the request goes to the send method of the bdm InvoiceCollectionService.
	 */
	private JSONObject  invokeService(JSONObject param) {
		String unitTestResult = CommonUtils.getUnitTestResult("Lq-",param.getString("api_type"));
		if (StringUtils.isNotEmpty(unitTestResult)) {
			return JSONObject.parseObject(unitTestResult);
		} else {
			return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", "InvoiceCollectionService", "send",
					new Object[] { param });
		}
	}

	/**
	 * 发票入库，同时修改记录明细的数据量
	 */
	@Override
	public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject result, String inout) {
		JSONArray data = result.getJSONArray("data");
		String batchNo = downLog.getString("batch_no");
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
		// total_num accumulates across calls: with 100 rows on package one and 37 on package two
		// it goes 0, 100, 137. An empty or missing data array stores nothing and leaves it
		// unchanged.
		int dataNum = downLog.getInt("total_num");
		if(!CollectionUtils.isEmpty(data)) {
			dataNum += data.size();
			insertSyncInputOutDataAccount(data, batchNo, InvoiceDownloadConstant.HANDLE_STATUS_INOUT_DOWN, InvoiceDownloadConstant.DATA_TYPE_COMPLETE, orgId, inout);
		}
		downLog.set("total_num", dataNum);

	}


	/**
	 * 下载剩余发票信息
	 */
	private void downSurplusInvoice(DynamicObject dynamicObject, JSONObject param, int allPageNum, String taxNo, String inout,boolean isGetUse,Long invoiceType) {

		// A packagecount of 1 or less, including the fallback value, means package one was
		// everything.
		if(allPageNum<=1)return;
		JSONObject result;
		String awsType = dynamicObject.getString("aws_invoice_type");

		// Pages that are empty or do not have cljg 1 are skipped. A page that fails or cannot be
		// decoded fails the whole download, as page one does.
		for(int pageNo=2;pageNo<=allPageNum;pageNo++){
			// Overwrites the caller's param, so only packageno differs from the page-one request;
			// it is put as an Integer here while page one sent the string "1".
			param.put("packageno",pageNo);
			result = invokeService(param);
			if (ResultContant.isSuccess(result)) {
				JSONObject data = result.getJSONObject("data");

				if(ObjectUtils.isEmpty(data)){
					continue;
				}

				String cljg=data.getString("cljg");
				if("1".equals(cljg)) {
					String sjl = data.getString("sjl");

					//解密加数据流
					String dataResult="";
					try{
						dataResult = CompressHelper.decodeBase64AndGZip(sjl);
					}catch (Exception e){
						throw new MsgException(e, e.getMessage());
					}
					LOGGER.info("解密数据流：{}",dataResult);
					if(StringUtils.isNotEmpty(dataResult)){
						JSONArray invoiceArray=JSONArray.parseArray(dataResult);

						if (isGetUse) {
							//处理勾选确认账户信息 即使用标志（isuse=true）
							LqIncrementDownResultDealTask dealTask = new LqIncrementDownResultDealTask();
							dealTask.supUseDataResult(invoiceArray, invoiceType, taxNo);
						}

						JSONObject resultJson = ResultContant.createSuccessJSONObject();

						JSONArray downData = convertLqInvoice(invoiceType, awsType, invoiceArray);
						resultJson.put("data", downData);
						//当前页面数据入库
						insertInputOutDataSyncLog(dynamicObject, resultJson, inout);

					}

				}
			} else {
				// The MsgException reaches invoiceDown's catch, which saves the record with its
				// previous status and returns a failure.
				throw new MsgException(ErrorType.FAIL.getCode(), result == null ? "" : result.getString("description"));
			}
		}
	}

	/**
	 * 补充获取风险信息
	 */
	private void supDataResult(JSONArray invoiceArray, JSONArray riskArray) {
		// Without risk rows the invoices are left as they are.
		if(riskArray==null){
			return;
		}

		for(int i=0;i<invoiceArray.size();i++){
			JSONObject invoice = invoiceArray.getJSONObject(i);
			String fpdm=invoice.getString("fpdm");
			String fphm=invoice.getString("fphm");
			String zzfphm=invoice.getString("zzfphm");
			String zzfpdm=invoice.getString("zzfpDm");

			// Every risk row is checked, so when several match one invoice the last match's fpzt
			// and risk level remain.
			for(int k=0;k<riskArray.size();k++){
				JSONObject risk = riskArray.getJSONObject(k);
				String riskfpdm=risk.getString("fpdm");
				String riskfphm=risk.getString("fphm");
				//蓝电、红字不一样，所以需要判断
				boolean flag = fpdm.equals(riskfpdm)&&fphm.equals(riskfphm);
				// The second test compares zzfphm with the risk row's fpdm and zzfpDm with its
				// fphm.
				boolean flag2 = zzfphm.equals(riskfpdm)&&zzfpdm.equals(riskfphm);
				if(flag||flag2) {
					invoice.put("fpzt", risk.getString("fpzt"));
					invoice.put("invoiceRiskLevel", LqConvertUtil.getRiskLevel(risk.getString("ycpzzt")));
				}
			}
		}

	}

	/**
	 * 发票信息同步接口
	 */
	private JSONArray sendRiskApi(DynamicObject dynamicObject,String taxNo,Long invoiceType){

		// Asks for the first page only, at most 100 rows, over whole days from the start of
		// invoice_startdate to the end of invoice_enddate. Success is judged by errcode alone, and
		// any other reply gives null, which supDataResult treats as nothing to merge.
		JSONObject param = new JSONObject();
		String lqInvoiceType = InputInvoiceTypeEnum.getLqInvoiceType(invoiceType);
		Date startDate = dynamicObject.getDate("invoice_startdate");
		Date endDate = dynamicObject.getDate("invoice_enddate");
		startDate = DateUtils.getDayStart(startDate);
		endDate = DateUtils.getDayEndTime(endDate);

		param.put("api_type", "FPTSTXXXCX");
		param.put("nsrsbh", taxNo);
		param.put("fplx", lqInvoiceType);
		param.put("qsrq", startDate);
		param.put("zzrq", endDate);
		param.put("pagesize", "100");
		param.put("currpage", "1");


		JSONObject riskResult = invokeService(param);
		if (ErrorType.SUCCESS.getCode().equals(riskResult.get("errcode"))) {
			JSONObject data = riskResult.getJSONObject("data");
			return mixFpzt(data.getJSONArray("fptxxxmx"));
		}
		return null;
	}

	/**
	 * Sets fpbz to "9" on rows whose hzsdbz is "Y", changing the passed array in place and
	 * returning that same array.
	 */
	private JSONArray mixFpzt(JSONArray fptxxxmx) {
		fptxxxmx.forEach(f->{
			String hzsdbz = ((JSONObject)f).getString("hzsdbz");
			if("Y".equals(hzsdbz)) {
				((JSONObject)f).put("fpbz", "9");
			}
		});
		return fptxxxmx;
	}

}

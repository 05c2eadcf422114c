/*
 * Downloads the invoice files of one apply batch from the new tax platform page by page and
 * records progress on the download log record. invoiceDown locks the log by its id and fetches the
 * first or resumed page. It stores each page's data through insertInputOutDataToTmp, pulls the
 * remaining pages through downSurplusInvoice, and saves the log's status. After a failed page, the
 * log's apply_step holds the page to resume from.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.LockUtils;

/**
 * 新平台发票文件下载
 *
 */
public class NewEtaxInvoiceFileDownServiceImpl extends InvoiceDownService {

	private static Log LOGGER = LogFactory.getLog(NewEtaxInvoiceFileDownServiceImpl.class);

	@Override
	public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
		LOGGER.info("开始下载发票文件{}-{}", taxNo, downLog.get("batch_no"));
		// An orgId of 0 means none was given, so the request context's org is used.
		if (orgId == 0L) {
			orgId = requestContext.getOrgId();
		}
		// A closed download setting returns the NEED_LOGIN code without touching the log.
		if (checkOffFlag(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
					ResManager.loadKDString("下载已配置关闭,请重新配置", "NewEtaxInvoiceFileDownServiceImpl_0", "imc-rim-common", new Object[0]));
		}
		int applyStep = downLog.getInt("apply_step");
		JSONObject param = new JSONObject();
		param.put("taxNo", taxNo);
		param.put("batchNo", downLog.getString("taskno"));
		int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "all_e_inout_down_pagesize");
		param.put("currentPage", 1);
		// An apply_step above 0 resumes at that page; e.g. a run that failed on page 3 stored 3,
		// so this run starts at page 3.
		if (applyStep > 0) {
			param.put("currentPage", applyStep);
		}
		param.put("pageSize", pageSize);
		String inout = downLog.getString("inout");
		JSONObject resultJson = null;

		String preGovStatus = downLog.getString("gov_status");

		// The lock is per log id; if it is held, nothing is fetched and an in-progress error is
		// returned.
		String key = getLockKey(downLog.get("id"));
		try (DLock lock = LockUtils.createDLockByMd5(key, "下载新平台发票文件")) {
			if (lock.tryLock()) {
				try {
					resultJson = downLoadInvoices(param, orgId);
					if (resultJson != null && ResultContant.isSuccess(resultJson)) {
						// total_num is reset only for a fresh start or a page-1 retry (apply_step
						// 0 or 1), so a resumed run keeps the count from earlier pages.
						if (applyStep < 2) {
							downLog.set("total_num", 0);
						}
						int totalPage = resultJson.getIntValue("totalPage");

						// Downloaded status and error code "3" are set first and then overwritten
						// by the empty or partial cases below.
						downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD);
						downLog.set("download_errcode", "3");

						if (!CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
							insertInputOutDataToTmp(downLog, resultJson, inout, downLog.getInt("total_num"), InvoiceDownloadConstant.HANDLE_STATUS_INVOICE_FILE_DOWN, InvoiceDownloadConstant.DATA_TYPE_FILE); // 插入下载的数据

							// When every remaining page succeeds, apply_step goes back to 1; a
							// failed page leaves apply_step at that page and marks the log as
							// handling.
							if (downSurplusInvoice(downLog, param, param.getIntValue("currentPage") + 1, totalPage, orgId, inout)) {
								downLog.set("apply_step", 1);
								setDescription(downLog, "");
							} else {
								downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
							}
						} else {
							// An empty first page marks the batch as having no invoices, with
							// error code "4".
							downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
							downLog.set("download_errcode", "4");
							setDescription(downLog, "");
						}
						SaveServiceHelper.save(new DynamicObject[] { downLog });
					} else {
						// A null result saves nothing, and null is returned.
						if (resultJson != null) {
							setDescription(downLog, resultJson);
							SaveServiceHelper.save(new DynamicObject[] { downLog });
						}
					}

				} catch (Exception e) {
					LOGGER.error(downLog.get("batch_no") + "下载失败", e);
					// The error result takes its code and message from a MsgException or
					// KDException, else a generic failure.
					if (e instanceof MsgException) {
						resultJson = ResultContant.createJSONObject(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
					} else if (e instanceof KDException) {
						KDException kdException = (KDException) e;
						resultJson = ResultContant.createJSONObject(kdException.getErrorCode().getCode(), kdException.getErrorCode().getMessage());
					} else {
						resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
								ResManager.loadKDString("下载失败", "NewEtaxInvoiceFileDownServiceImpl_1", "imc-rim-common", new Object[0]));
					}
					setDescription(downLog, e.getMessage());
					// The earlier gov_status is restored so the batch can be picked up again.
					downLog.set("gov_status", preGovStatus);
					SaveServiceHelper.save(new DynamicObject[] { downLog });
				}
			} else {
				resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
						ResManager.loadKDString("该批次正在在下载中,请稍后再试", "NewEtaxInvoiceFileDownServiceImpl_2", "imc-rim-common", new Object[0]));
			}
		}
		return resultJson;
	}

	/**
	 * 逐页下载剩余发票
	 *
	 * @param downLog
	 * @param param
	 * @param startPage
	 * @param totalPage
	 * @param orgId
	 */
	private boolean downSurplusInvoice(DynamicObject downLog, JSONObject param, int startPage, int totalPage, Long orgId, String inout) {
		// Nothing more to fetch for a single page or none; when startPage passes totalPage the
		// loop does not run and true is also returned.
		if (totalPage <= 1) {
			return true;
		}

		JSONObject resultJson = null;
		for (int currentPage = startPage; currentPage <= totalPage; currentPage++) {
			param.put("currentPage", currentPage);
			resultJson = downLoadInvoices(param, orgId);
			// Stops at the first failed page and records it in apply_step for the next run; pages
			// before it are already inserted, and the caller saves the log.
			if (resultJson == null || !ResultContant.isSuccess(resultJson)) {
				downLog.set("apply_step", currentPage);
				setDescription(downLog, resultJson);
				return false;
			} else {
				insertInputOutDataToTmp(downLog, resultJson, inout, downLog.getInt("total_num"), InvoiceDownloadConstant.HANDLE_STATUS_INVOICE_FILE_DOWN, InvoiceDownloadConstant.DATA_TYPE_FILE); // 插入下载的数据
			}
		}
		return true;

	}

	@Override
	public boolean checkOffFlag(String taxNo) {
		// Passes the fixed value "4" to the inherited two-argument check.
		return checkOffFlag("4", taxNo);
	}

	@Override
	public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
		// A new NewEtaxDeductService is built for each page request, bound to orgId.
		DeductService deductService = new NewEtaxDeductService(orgId);
		return deductService.downInvoiceFile(bodyParam);
	}
}

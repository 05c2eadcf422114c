/*
 * Records deduction-status apply requests as rim_down_apply_log rows and later works through them.
 * saveInitApplyLog writes one row per date range with status "2". executeApply is run directly or
 * through asyncExecuteApply. It loads up to a configured number of status "2" rows while holding a
 * global distributed lock. For each row it takes a per-tax-number lock, calls the apply service
 * chosen for that tax number, and sets status "1" on success or "0" when the service declines or
 * throws. A row skipped because its tax-number lock is busy keeps status "2" for a later run.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;

import org.apache.commons.collections.CollectionUtils;

public class InvoiceApplyLogService {

	/**
	 * 保存初始化抵扣状态申请记录
	 *
	 * @param orgId            组织id
	 * @param taxNo            税号
	 * @param outputDownload   下载类型
	 * @param invoiceType      发票类型
	 * @param initDateList    下载周期
	 */
	public void saveInitApplyLog(Long orgId, String taxNo, String outputDownload, String invoiceType, List<Map<String, Date>> initDateList) {
		// A null or empty list writes nothing.
		if (CollectionUtils.isEmpty(initDateList)) {
			return;
		}
		// Each map supplies "begin" and "end" dates and becomes its own row, saved separately, so
		// a failure part way through leaves the earlier rows saved.
		for (Map<String, Date> stringDateMap : initDateList) {
			Long invoiceTypeLong = InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoiceType);
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_down_apply_log");
			object.set("org", orgId);
			object.set("tax_no", taxNo);
			object.set("org", orgId);
			object.set("invoice_type", invoiceTypeLong);
			object.set("aws_invoice_type", invoiceType);
			object.set("inout", outputDownload);
			// Status "2" is the value executeApply queries for, so these rows wait there to be
			// processed.
			object.set("status", "2");
			object.set("invoice_startdate", stringDateMap.get("begin"));
			object.set("invoice_enddate", stringDateMap.get("end"));
			SaveServiceHelper.save(new DynamicObject[]{object});
		}
	}


	/**
	 * 异步执行抵扣状态请求任务
	 */
	public void asyncExecuteApply() {
		ThreadPools.executeOnceIncludeRequestContext("InvoiceApplyLogService.asyncExecuteApply", () -> executeApply());
	}

	/**
	 * 执行抵扣状态请求任务
	 *
	 */
	public void executeApply() {
		// If another run holds the global lock, this call returns at once instead of waiting, and
		// try-with-resources releases the lock on every exit path.
		try (DLock lock = DLock.create("rim.executeApply", "executeApply")) {
			if (!lock.tryLock()) {
				return;
			}
			// The batch size comes from configuration with 2000 as the default, and rows beyond it
			// stay at status "2" for the next call.
			int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(2000, "execute_apply_size");
			QFilter filter = new QFilter("status", "=", "2");
			List<Object> logList = QueryServiceHelper.queryPrimaryKeys("rim_down_apply_log", new QFilter[]{filter}, null, pageSize);
			if (CollectionUtils.isEmpty(logList)) {
				return;
			}
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_apply_log");
			DynamicObject[] applyLogs = BusinessDataServiceHelper.load(logList.toArray(), mainEntityType);
			for (DynamicObject applyLog : applyLogs) {
				String taxNo = applyLog.getString("tax_no");
				String lockKey = InvoiceDownloadConstant.APPLY_INVOICE_LOCK + taxNo;
				// Keeps two runs from calling the same tax number at once; if the lock is busy,
				// the row is skipped and remains queued.
				try (DLock dLock = LockUtils.createDLockByMd5(lockKey, "rim.execute.apply.init")) {
					if (!dLock.tryLock()) {
						continue;
					}

					// 抵扣状态请求
					Long orgId =  DynamicObjectUtil.getDynamicObjectLongValue(applyLog.get("org"));
					InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
					try {
						String inout = applyLog.getString("inout");
						String invoiceType = applyLog.getString("aws_invoice_type");
						// When checkDownCustom returns false, applyHistoryData is not called and
						// the row is closed with status "0".
						if (applyService.checkDownCustom(inout, invoiceType, taxNo)) {
							applyService.applyHistoryData(null, invoiceType, inout, orgId, taxNo,
									applyLog.getDate("invoice_startdate"), applyLog.getDate("invoice_enddate"));
							applyLog.set("status", "1");
							SaveServiceHelper.save(new DynamicObject[]{applyLog});
						} else {
							applyLog.set("status", "0");
							SaveServiceHelper.save(new DynamicObject[]{applyLog});
						}
					} catch (Exception e) {
						applyLog.set("status", "0");
						SaveServiceHelper.save(new DynamicObject[]{applyLog});
					}

				}
			}
		}
	}
}

/*
 * Input/output download for channel 3. The inherited paging loop runs unchanged, but the switches
 * are checked for channel 3, and each page comes from a date-range deduction query instead of a
 * task-number download.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;

/**
 * 航天金税进项发票下载：申请为本地任务，按日志的日期区间、发票类型分页查询发票及其抵扣状态
 */
public class AisinoInOutInvoiceDownServiceImpl extends InOutputInvoiceDownServiceImpl {

    @Override
    public boolean checkOffFlag(String taxNo) {
        return checkOffFlag("3", taxNo);
    }

    @Override
    protected JSONObject downPage(DynamicObject downLog, String taxNo, Long orgId, int page, int pageSize) {
        return queryDeductInvoices(DeductServiceFactory.newInstanceForDeduct("3", orgId), downLog, taxNo, page, pageSize);
    }
}

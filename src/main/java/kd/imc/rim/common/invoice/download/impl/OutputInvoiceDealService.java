/*
 * Output-side deal service that leaves fillInvoice empty, so pool records take no deduction state
 * from the invoice JSON.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.download.InvoiceDealService;

/**
 * 销项发票及其文件处理：抵扣状态属于购方，发票池的发票不带
 */
public class OutputInvoiceDealService extends InvoiceDealService {

    public OutputInvoiceDealService(RequestContext rc, List<Object> idList) {
        super(rc, idList);
    }

    @Override
    protected void fillInvoice(DynamicObject main, JSONObject invoice) {
    }
}

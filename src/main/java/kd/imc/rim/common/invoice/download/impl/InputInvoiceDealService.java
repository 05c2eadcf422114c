/*
 * Input-side deal service; its only change is to copy the invoice's deductionFlag into the pool
 * record's authenticate_flag.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.download.InvoiceDealService;

/**
 * 进项发票及其文件处理：发票池的发票带抵扣（勾选）状态
 */
public class InputInvoiceDealService extends InvoiceDealService {

    public InputInvoiceDealService(RequestContext rc, List<Object> idList) {
        super(rc, idList);
    }

    @Override
    protected void fillInvoice(DynamicObject main, JSONObject invoice) {
        // A missing deductionFlag sets the field to null.
        main.set("authenticate_flag", invoice.getString("deductionFlag"));
    }
}

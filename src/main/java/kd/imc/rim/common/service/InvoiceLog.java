/*
 * Writes one rim_invoice_log row per serial number and saves the whole batch in a single call.
 * Every row shares the same operation, description, current user and timestamp.
 */
package kd.imc.rim.common.service;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 发票操作日志 rim_invoice_log：每个发票流水号一行
 */
public class InvoiceLog {

    public static void insert(String operation, List<String> serialNos, String description) {
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        // The context user id goes through getDynamicObjectLongValue, so a missing or non-numeric
        // id is stored as creator 0.
        Long userId = DynamicObjectUtil.getDynamicObjectLongValue(RequestContext.get().getUserId());
        Date now = new Date();
        DynamicObject[] logs = new DynamicObject[serialNos.size()];
        // Rows follow list order, and duplicate serial numbers give duplicate rows.
        for (int i = 0; i < logs.length; i++) {
            logs[i] = BusinessDataServiceHelper.newDynamicObject("rim_invoice_log");
            logs[i].set("serial_no", serialNos.get(i));
            logs[i].set("operation", operation);
            logs[i].set("description", description);
            logs[i].set("creator", userId);
            logs[i].set("createtime", now);
        }
        SaveServiceHelper.save(logs);
    }
}

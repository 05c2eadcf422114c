/*
 * Reuses the paging loop but stores each page in rim_input_table instead of the account and
 * temporary tables. For channel 4 it logs in before each page unless the constructor was told a
 * login already exists. Each page comes from a date-range deduction query on the tax number's
 * channel.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 进项发票表下载（inout 3）：按日志的日期区间、发票类型分页查询进项发票及其抵扣状态，写入进项发票表 rim_input_table
 * （批次号同日志），由 DealInputTableTask 处理
 */
public class InvoiceTableDownServiceImpl extends InOutputInvoiceDownServiceImpl {

    /**
     * true skips the eTax login before each page.
     */
    public InvoiceTableDownServiceImpl(boolean login) {
        this.login = login;
    }

    /**
     * 新电子税务局通道未登录时先登录
     */
    @Override
    protected JSONObject downPage(DynamicObject downLog, String taxNo, Long orgId, int page, int pageSize) {
        String dkType = DeductionConstant.getDkType(taxNo);
        // Nothing here sets login to true, so on channel 4 without it the login runs before every
        // page.
        if (!this.login && "4".equals(dkType)) {
            JSONObject loginResult = DeductionUtils.eTaxClientLogin(orgId, taxNo);
            if (!ResultContant.isSuccess(loginResult)) {
                // The failed login result goes back to the loop, which treats it as a failed page.
                return loginResult;
            }
        }
        return queryDeductInvoices(DeductServiceFactory.newInstanceForDeduct(dkType, orgId), downLog, taxNo, page, pageSize);
    }

    @Override
    protected void savePage(DynamicObject downLog, JSONObject result, String inout) {
        JSONArray data = result.getJSONArray("data");
        // An empty page stores nothing and leaves total_num as it is.
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        Date now = new Date();
        DynamicObject[] rows = new DynamicObject[data.size()];
        for (int i = 0; i < rows.length; i++) {
            JSONObject invoice = data.getJSONObject(i);
            rows[i] = BusinessDataServiceHelper.newDynamicObject("rim_input_table");
            rows[i].set("batch_no", downLog.getString("batch_no"));
            rows[i].set("org", DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org")));
            rows[i].set("tax_no", downLog.getString("tax_no"));
            rows[i].set("invoice_type", InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            rows[i].set("invoice_code", invoice.getString("invoiceCode"));
            rows[i].set("invoice_no", invoice.getString("invoiceNo"));
            rows[i].set("invoice_info", invoice.toJSONString());
            rows[i].set("createtime", now);
        }
        SaveServiceHelper.save(rows);
        // The count is added after the save, so a failed save leaves total_num unchanged and the
        // exception reaches the loop's handler.
        downLog.set("total_num", downLog.getInt("total_num") + rows.length);
    }
}

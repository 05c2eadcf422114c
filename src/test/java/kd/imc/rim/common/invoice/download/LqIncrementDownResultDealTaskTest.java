/*
 * Tests LqIncrementDownResultDealTask, which fetches one day's invoices per invoice type for a tax
 * number and writes a rim_down_log per type with its account and input rows. A second run adds no
 * log, an old day ends with an error code, and a day whose package fails to decode stays at gov
 * status 6 until InvoiceDownHelper.downInvoice fetches it again.
 */
package kd.imc.rim.common.invoice.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.invoice.download.impl.InvoiceDownServicesTest;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;

class LqIncrementDownResultDealTaskTest {

    @Test
    void eachTypeOfTheDayIsFetchedWithAllItsPagesOnceAndADayPastAWeekEnds() throws Exception {
        RequestContext rc = new RequestContext("1", 60611L, "t", "http://127.0.0.1/");
        RequestContext.copyAndSet(rc);
        String taxNo = "T6INC";
        Date day = DateUtils.addDay(new Date(), -4);
        // 101 type 4 invoices and one type 21 invoice four days back; the count 101 below shows
        // every page of type 4 was read.
        InvoiceDownServicesTest.invoices(101, "4", taxNo, "S6", day, null);
        InvoiceDownServicesTest.invoices(1, "21", taxNo, "C6", day, null);
        // Types 4, 21 and 3 are asked for this one tax number.
        LqIncrementDownResultDealTask task = new LqIncrementDownResultDealTask(rc, taxNo + "-60611", Arrays.asList("4", "21", "3"),
                Collections.singletonMap(taxNo, Arrays.asList("4", "5")));
        assertEquals("0000", task.call().getString("errcode"));
        DynamicObjectCollection logs = InvoiceDownServicesTest.logs(taxNo);
        // Ordered by type, 21 and 4 end at gov status 8 with their counts, and type 3, having no
        // invoices, at 9 with 0.
        assertEquals("[21|8|1, 3|9|0, 4|8|101]", InvoiceDownServicesTest.text(logs, "aws_invoice_type", "gov_status", "total_num"));
        String batchNo = logs.get(2).getString("batch_no");
        // The first account row of the type 4 batch has status 5, data type 3 and data_type_tb 1.
        assertEquals("[5|3|1]", InvoiceDownServicesTest.text(InvoiceDownServicesTest.rows("rim_down_account", batchNo, "status,data_type,data_type_tb").subList(0, 1),
                "status", "data_type", "data_type_tb"));
        JSONObject invoice = JSONObject.parseObject(InvoiceDownServicesTest.rows("rim_down_input", batchNo, "invoice_info").get(0).getString("invoice_info"));
        // The stored invoice JSON keeps type 4, has the tax number as buyer and status 0, and
        // dates the invoice on the day asked.
        assertEquals("4|T6INC|0|" + DateUtils.format(day), invoice.getString("invoiceType") + "|" + invoice.getString("buyerTaxNo") + "|"
                + invoice.getString("invoiceStatus") + "|" + invoice.getString("invoiceDate"));
        task.call();
        // A second run adds no log for the same day.
        assertEquals(3, InvoiceDownServicesTest.logs(taxNo).size());
        // a day asked a week ago is not asked again: the log ends with 6904
        DynamicObject old = InvoiceDownServicesTest.save("rim_down_log", "tax_no", taxNo, "org", 60611L, "inout", "4", "gov_status", "6",
                "aws_invoice_type", "4", "invoice_type", 3L, "invoice_startdate", DateUtils.addDay(new Date(), -8));
        // The log is built by hand at gov status 6 for eight days back and run through a task made
        // with no arguments.
        JSONObject result = new LqIncrementDownResultDealTask().invoiceDown(BusinessDataServiceHelper.loadSingle(old.get("id"), "rim_down_log"), rc);
        assertEquals("6904|9", result.getString("errcode") + "|"
                + QueryServiceHelper.queryOne("rim_down_log", "gov_status", new QFilter("id", "=", old.get("id")).toArray()).getString("gov_status"));
    }

    @Test
    void aDayWhosePackageDoesNotDecodeIsDownloadedAgainByTheDownloadTask() throws Exception {
        RequestContext rc = new RequestContext("1", 60612L, "t", "http://127.0.0.1/");
        RequestContext.copyAndSet(rc);
        String taxNo = "T6INCBAD";
        InvoiceDownServicesTest.invoices(1, "4", taxNo, "S6", DateUtils.addDay(new Date(), -4), null);
        // With the unit_test switch on, the reply cached under this key is what the task gets, and
        // its data is not gzip.
        DynamicObject unitTest = InvoiceDownServicesTest.save("invsm_param_configuration", "config_type", "rim_config", "config_key", "unit_test", "config_value", "1");
        CacheHelper.put("Lq-CXZLXZFPXX", "{\"errcode\":\"0000\",\"data\":{\"packagecount\":1,\"sjl\":\"not gzip\"}}", 60);
        try {
            new LqIncrementDownResultDealTask(rc, taxNo + "-60612", Collections.singletonList("4"), Collections.singletonMap(taxNo, Arrays.asList("4"))).call();
        } finally {
            // Both are cleared in finally so other tests do not get the broken reply.
            CacheHelper.put("Lq-CXZLXZFPXX", "", 0);
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", unitTest.get("id")).toArray());
        }
        DynamicObject log = InvoiceDownServicesTest.logs(taxNo).get(0);
        // The undecoded day stays at gov status 6 with no invoices counted.
        assertEquals("6|0", log.getString("gov_status") + "|" + log.getString("total_num"));
        // Downloading the log again fetches the day, ending at gov status 8 with its one invoice.
        InvoiceDownHelper.downInvoice(BusinessDataServiceHelper.loadSingle(log.get("id"), "rim_down_log"), rc);
        assertEquals("[8|1]", InvoiceDownServicesTest.text(InvoiceDownServicesTest.logs(taxNo), "gov_status", "total_num"));
    }
}

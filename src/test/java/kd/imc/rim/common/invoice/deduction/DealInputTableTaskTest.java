/*
 * Checks that DealInputTableTask, run for one batch number, turns each rim_input_table row of that
 * batch into a rim_invoice row and leaves rows of other batches out. A configuration row sets the
 * handling page size to 2, so the three rows of the batch are read over two pages.
 */
package kd.imc.rim.common.invoice.deduction;

import static kd.imc.rim.common.invoice.download.impl.InvoiceDownServicesTest.save;
import static kd.imc.rim.common.invoice.download.impl.InvoiceDownServicesTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class DealInputTableTaskTest {

    @Test
    void everyRowOfTheBatchGoesToThePoolWithItsDeductionStatePageByPage() {
        RequestContext rc = new RequestContext("2", 70702L, "t", "http://127.0.0.1/");
        RequestContext.copyAndSet(rc);
        // The page size of 2 splits the three T7-TABLE rows into two pages; the row is deleted in
        // finally so later tests keep the default size.
        DynamicObject pageSize = save("invsm_param_configuration", "config_type", "rim_deduction", "config_key", "input_table_handle_size", "config_value", "2");
        for (String no : new String[]{"T7-T1", "T7-T2", "T7-T3", "T7-T4"}) {
            JSONObject invoice = new JSONObject();
            invoice.put("invoiceType", "4");
            invoice.put("invoiceCode", "4408");
            invoice.put("invoiceNo", no);
            // Only T7-T2 gets flag 0, so the result shows the flag is carried per row and not set
            // once for the batch.
            invoice.put("deductionFlag", no.endsWith("2") ? "0" : "1");
            // T7-T4 goes to another batch and must not reach the pool.
            save("rim_input_table", "batch_no", no.endsWith("4") ? "T7-OTHER" : "T7-TABLE", "org", 70702L, "invoice_info", invoice.toJSONString());
        }
        try {
            new DealInputTableTask(rc, "T7-TABLE").run();
        } finally {
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", pageSize.get("id")).toArray());
        }
        // Ordered by number, type 4 is stored as 3, the deduction flag becomes authenticate_flag,
        // and org 70702 and creator 2 come from the request context.
        assertEquals("[T7-T1|3|1|70702|2, T7-T2|3|0|70702|2, T7-T3|3|1|70702|2]", text(QueryServiceHelper.query("rim_invoice",
                "invoice_no,invoice_type,authenticate_flag,org,creator", new QFilter("invoice_code", "=", "4408").toArray(), "invoice_no"),
                "invoice_no", "invoice_type", "authenticate_flag", "org", "creator"));
    }
}

/*
 * Checks how InputInvoiceDataService queues task parameters and soft-deletes invoices, using rows
 * saved through the platform's data services. The first test saves invoices and calls init for a
 * creation-date window, then reads the queued parameters back with queryTaskParam and removes some
 * with deleteTaskParam. The delete tests use pooled rows, where one serial number links an
 * invoice, a special row and a history row. They compare a joined status string before and after
 * deleteInvoice, first with a blocking config row saved, then without it, then with a table
 * constraint that forces a failure. Each test first sets the request context to user 7201 and org
 * 9201, which the delete assertions expect.
 */
package kd.imc.rim.common.invoice.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

class InputInvoiceDataServiceTest {

    @BeforeEach
    void context() {
        // User "7201" and org 9201 are the values pooled rows store as creator and org, and the
        // value expected as modifier after a delete, so this must run before any row is saved.
        RequestContext.copyAndSet(new RequestContext("7201", 9201L, "t1", "http://127.0.0.1/"));
    }

    /**
     * Reads fieldValues as name/value pairs at even and odd positions. An odd count makes
     * fieldValues[i + 1] throw, and a non-String name throws on the cast. The saved object is
     * returned so callers can read its generated id.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Matches only when one parameter has both the query type and the date, compared as strings,
     * so dates must be given as "yyyy-MM-dd".
     */
    private static boolean hasParam(List<JSONObject> params, String queryType, String date) {
        return params.stream().anyMatch(p -> queryType.equals(p.getString("queryType")) && date.equals(p.getString("dataDate")));
    }

    @Test
    void initQueuesTheDatesOfDeletedInvoicesAsTaskParams() {
        // Only IDS-1 is expected to contribute dates. IDS-2 has delete "0", and IDS-3 was created
        // on the window's end date 2031-03-05, which the assertions below treat as outside the
        // window.
        save("rim_invoice", "serial_no", "IDS-1", "delete", "1", "createtime", DateUtils.stringToDate("2031-03-02"),
                "invoice_date", DateUtils.stringToDate("2031-01-15"), "authenticate_time", DateUtils.stringToDate("2031-02-20"));
        save("rim_invoice", "serial_no", "IDS-2", "delete", "0", "createtime", DateUtils.stringToDate("2031-03-02"),
                "invoice_date", DateUtils.stringToDate("2031-01-16"));
        save("rim_invoice", "serial_no", "IDS-3", "delete", "1", "createtime", DateUtils.stringToDate("2031-03-05"),
                "invoice_date", DateUtils.stringToDate("2031-01-17"));
        InputInvoiceDataService service = new InputInvoiceDataService();
        service.init(DateUtils.stringToDate("2031-03-01"), DateUtils.stringToDate("2031-03-05"));
        List<JSONObject> params = service.queryTaskParam();
        // The createtime parameter carries the window start 2031-03-01, not the row's own creation
        // date 2031-03-02.
        assertTrue(hasParam(params, "fcreatetime", "2031-03-01"));
        assertTrue(hasParam(params, "finvoice_date", "2031-01-15"));
        assertTrue(hasParam(params, "fauthenticate_time", "2031-02-20"));
        assertFalse(hasParam(params, "finvoice_date", "2031-01-16") || hasParam(params, "finvoice_date", "2031-01-17"));

        // The range 2031-01-01 to 2031-02-01 covers the queued invoice date 2031-01-15, and only
        // finvoice_date entries go, so the authenticate_time entry stays.
        service.deleteTaskParam("finvoice_date", DateUtils.stringToDate("2031-01-01"), DateUtils.stringToDate("2031-02-01"), 0L);
        params = service.queryTaskParam();
        assertFalse(hasParam(params, "finvoice_date", "2031-01-15"));
        assertTrue(hasParam(params, "fauthenticate_time", "2031-02-20"));
    }

    /**
     * Builds the three linked rows deleteInvoice touches. manage_status "1" is one of the values
     * the deletefilter config below protects.
     */
    private static DynamicObject pooled(String serialNo) {
        DynamicObject invoice = save("rim_invoice", "serial_no", serialNo, "tenant_no", TenantUtils.getTenantNo(), "invoice_type", 5L, "delete", "0",
                "org", 9201L, "creator", 7201L, "createtime", DateUtils.stringToDate("2032-06-01"), "manage_status", "1");
        save("rim_inv_special", "serial_no", serialNo, "tenant_no", TenantUtils.getTenantNo(), "org", 9201L, "delete", "0");
        save("rim_verify_modify_his", "serial_no", serialNo);
        return invoice;
    }

    /**
     * Yields "invoice delete|special delete|history count|log count". For example, "0|0|1|0" is an
     * untouched pooled row and "3|3|0|1" is a completed delete.
     */
    private static String state(String serialNo) {
        QFilter[] serial = new QFilter("serial_no", "=", serialNo).toArray();
        return QueryServiceHelper.queryOne("rim_invoice", "delete", serial).getString("delete") + "|"
                + QueryServiceHelper.queryOne("rim_inv_special", "delete", serial).getString("delete") + "|"
                + QueryServiceHelper.query("rim_verify_modify_his", "id", serial).size() + "|"
                + QueryServiceHelper.query("rim_invoice_log", "id", serial).size();
    }

    @Test
    void deleteSoftDeletesAndLogsUnlessTheConfigProtectsTheValue() {
        DynamicObject invoice = pooled("IDS-D1");
        Object[] pks = {invoice.getLong("id")};
        // config_value lists manage_status values "1" and "2" as protected, so the pooled row's
        // "1" makes deleteInvoice throw before anything changes.
        DynamicObject config = save("invsm_param_configuration", "config_type", "rim_config", "config_key", "deletefilter",
                "config_value", "{\"manage_status\":[\"1\",\"2\"]}");
        try {
            KDException e = assertThrows(KDException.class, () -> new InputInvoiceDataService().deleteInvoice(pks));
            assertEquals("删除失败:管理状态为冻结|已报销不能删除", e.getMessage());
            assertEquals("0|0|1|0", state("IDS-D1"));
        } finally {
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", config.getLong("id")).toArray());
        }

        new InputInvoiceDataService().deleteInvoice(pks);
        // A successful delete flags both rows "3", removes the history row and writes one log row.
        assertEquals("3|3|0|1", state("IDS-D1"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(invoice.getLong("id"), "rim_invoice");
        // The sum of org_id and creator must be 0, while modifier becomes the context user 7201.
        assertEquals(0L, stored.getLong("org_id") + stored.getLong("creator"));
        assertEquals(7201L, stored.getLong("modifier"));
        // Deleting also queues a createtime parameter for the invoice's own creation date.
        assertTrue(hasParam(new InputInvoiceDataService().queryTaskParam(), "fcreatetime", "2032-06-01"));
    }

    @Test
    void aFailedDeleteRollsEverythingBack() throws Exception {
        pooled("IDS-FAIL");
        // ensureTable makes the physical table exist before it is altered with plain SQL.
        DataStore.ensureTable("rim_invoice");
        try (Connection conn = DataStore.getConnection(); Statement st = conn.createStatement()) {
            // The check constraint refuses delete "3" for IDS-FAIL alone, so the invoice update
            // fails partway through deleteInvoice while other serial numbers still save normally.
            st.execute("ALTER TABLE t_rim_invoice ADD CONSTRAINT ck_ids_fail CHECK (fserial_no <> 'IDS-FAIL' OR fdelete <> '3')");
        }
        try {
            Object[] pks = {QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("serial_no", "=", "IDS-FAIL").toArray()).get("id")};
            assertThrows(RuntimeException.class, () -> new InputInvoiceDataService().deleteInvoice(pks));
            // An unchanged "0|0|1|0" shows the special row, the history row and the log all stay
            // as they were after the failure.
            assertEquals("0|0|1|0", state("IDS-FAIL"));
        } finally {
            // The constraint is dropped in finally so that later tests can still save this table.
            try (Connection conn = DataStore.getConnection(); Statement st = conn.createStatement()) {
                st.execute("ALTER TABLE t_rim_invoice DROP CONSTRAINT ck_ids_fail");
            }
        }
    }
}

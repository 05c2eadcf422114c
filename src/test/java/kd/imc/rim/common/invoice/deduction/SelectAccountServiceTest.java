/*
 * Tests SelectAccountService, which writes a rim_select_log summary row and rim_select_account
 * ledger rows from a list of JSON entries. An entry whose serial number is found in rim_invoice
 * takes its amounts and org from that pool invoice; other entries keep their own values and the
 * org of the log parameter. The log's counts and sums are built over all entries, and log and
 * ledger rows are saved together, so a failing ledger row leaves neither. An async variant writes
 * the same data on another thread.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.TenantUtils;

class SelectAccountServiceTest {

    @BeforeEach
    void context() {
        RequestContext.copyAndSet(new RequestContext("3001", 5001L, "t1", "http://127.0.0.1/"));
    }

    /**
     * Log parameter with task number, tax period, org 5002 and a tax number.
     */
    private static JSONObject logParam(String taskNo) {
        return JSON.parseObject("{\"taskNo\":\"" + taskNo + "\",\"taxPeriod\":\"202403\",\"orgId\":5002,\"taxNo\":\"SEL-TAX\"}");
    }

    /**
     * Returns null when no log row has that task number, which the rollback test checks and the
     * async test polls on.
     */
    private static DynamicObject log(String taskNo) {
        return QueryServiceHelper.queryOne("rim_select_log",
                "total_num,success_num,fail_num,total_tax_amount,effective_tax_amount,invoice_amount,tax_period,org",
                new QFilter("task_no", "=", taskNo).toArray());
    }

    @Test
    void logTotalsAndCountsComeFromThePoolAndTheInput() {
        // Pool invoice matched by the first entry's serial number; its amount 100, tax 13 and org
        // 5003 take the place of the entry's values.
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("serial_no", "SEL-SN-1");
        invoice.set("tenant_no", TenantUtils.getTenantNo());
        invoice.set("invoice_no", "2400001");
        invoice.set("org", 5003L);
        invoice.set("invoice_amount", new BigDecimal("100"));
        invoice.set("total_tax_amount", new BigDecimal("13"));
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        JSONArray accounts = JSON.parseArray("[{\"serial_no\":\"SEL-SN-1\",\"batch_no\":\"SEL-B1\",\"select_result\":\"1\"},"
                + "{\"batch_no\":\"SEL-B1\",\"invoice_amount\":\"50\",\"total_tax_amount\":\"6.5\",\"effective_tax_amount\":\"3\",\"select_result\":\"35\"},"
                + "{\"batch_no\":\"SEL-B1\",\"total_tax_amount\":\"1\",\"select_result\":\"2\"},"
                + "{\"serial_no\":\"SEL-SN-GONE\",\"batch_no\":\"SEL-B1\",\"invoice_amount\":\"10\",\"total_tax_amount\":\"1.3\",\"select_result\":\"1\"}]");

        new SelectAccountService().saveSelectLogAndAccount(logParam("SEL-T1"), accounts);

        DynamicObject log = log("SEL-T1");
        assertEquals(4, log.getInt("total_num"));
        // "1" succeeds, "35" (selected before) counts as neither, "2" fails
        assertEquals(2, log.getInt("success_num"));
        assertEquals(1, log.getInt("fail_num"));
        // a serial number missing from the pool counts with the amounts of its entry
        assertEquals(0, new BigDecimal("21.8").compareTo(log.getBigDecimal("total_tax_amount")));
        assertEquals(0, new BigDecimal("160").compareTo(log.getBigDecimal("invoice_amount")));
        // every entry adds its effective tax, an empty one falling back to its tax
        assertEquals(0, new BigDecimal("18.3").compareTo(log.getBigDecimal("effective_tax_amount")));
        // The tax period text 202403 is stored as a date in March 2024.
        assertEquals("2024-03", new java.text.SimpleDateFormat("yyyy-MM").format(log.getDate("tax_period")));
        // The pooled ledger row takes org 5003 and the invoice number from the pool invoice rather
        // than org 5002 from the log parameter, and its effective tax falls back to the pooled tax
        // 13.
        DynamicObject pooled = QueryServiceHelper.queryOne("rim_select_account", "org,invoice_no,effective_tax_amount",
                new QFilter("serial_no", "=", "SEL-SN-1").toArray());
        assertEquals(5003L, pooled.getLong("org"));
        assertEquals("2400001", pooled.getString("invoice_no"));
        assertEquals(0, new BigDecimal("13").compareTo(pooled.getBigDecimal("effective_tax_amount")));
        // All four entries become ledger rows, including the unknown serial number and those with
        // none.
        assertEquals(4, QueryServiceHelper.query("rim_select_account", "id,org", new QFilter("batch_no", "=", "SEL-B1").toArray()).size());
    }

    @Test
    void ledgerRowsWithoutAPooledInvoiceAreSavedFromTheirEntries() {
        // Called directly with a date and no log; neither entry matches a pool invoice, so each
        // row keeps its own tax, 2 and 3.
        new SelectAccountService().saveSelectAccount(JSON.parseArray("[{\"serial_no\":\"SEL-SN-NONE\",\"batch_no\":\"SEL-B5\",\"total_tax_amount\":\"2\"},"
                + "{\"batch_no\":\"SEL-B5\",\"total_tax_amount\":\"3\"}]"), new Date());
        assertEquals("[2, 3]", QueryServiceHelper.query("rim_select_account", "total_tax_amount", new QFilter("batch_no", "=", "SEL-B5").toArray(),
                "total_tax_amount").stream().map(row -> row.getBigDecimal("total_tax_amount").stripTrailingZeros().toPlainString()).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void aFailedLedgerSaveRollsTheLogBack() throws Exception {
        // Makes sure the table exists before a constraint is added to it.
        DataStore.ensureTable("rim_select_account");
        try (Connection conn = DataStore.getConnection(); Statement st = conn.createStatement()) {
            // A check constraint rejecting the description SEL-FAIL makes the second ledger row
            // fail on save.
            st.execute("ALTER TABLE t_rim_select_account ADD CONSTRAINT ck_sel_fail CHECK (fdescription IS NULL OR fdescription <> 'SEL-FAIL')");
        }
        try {
            JSONArray accounts = JSON.parseArray("[{\"batch_no\":\"SEL-B2\",\"select_result\":\"1\"},{\"batch_no\":\"SEL-B2\",\"description\":\"SEL-FAIL\"}]");
            // The save throws, and the log and the first ledger row written in the same call must
            // be gone as well.
            assertThrows(RuntimeException.class, () -> new SelectAccountService().saveSelectLogAndAccount(logParam("SEL-T2"), accounts));
            assertNull(log("SEL-T2"));
            assertTrue(QueryServiceHelper.query("rim_select_account", "id", new QFilter("batch_no", "=", "SEL-B2").toArray()).isEmpty());
        } finally {
            try (Connection conn = DataStore.getConnection(); Statement st = conn.createStatement()) {
                // Dropped in finally so later saves may use any description.
                st.execute("ALTER TABLE t_rim_select_account DROP CONSTRAINT ck_sel_fail");
            }
        }
    }

    @Test
    void insertedLogFallsBackToTheContextAndAsyncLedgerRowsArrive() throws Exception {
        SelectLog selectLog = new SelectLog();
        selectLog.setTaskNo("SEL-T3");
        // A 130-character description, which the insert stores cut to 120 characters.
        selectLog.setDescription(String.format("%130s", "x"));
        selectLog.setResultJson(JSON.parseObject("{\"n\":1}"));
        selectLog.setResultJsonText("raw");
        // No org or creator is set on the log, so the row takes org 5001 and user 3001 from the
        // request context.
        long id = SelectAccountService.insertSelectLog(selectLog);
        DynamicObject row = QueryServiceHelper.queryOne("rim_select_log", "org,creater,description,result_json_tag,result_json",
                new QFilter("id", "=", id).toArray());
        assertEquals(5001L, row.getLong("org"));
        assertEquals("3001", row.getString("creater"));
        assertEquals(120, row.getString("description").length());
        // The parsed JSON is stored as text in result_json_tag and the raw text in result_json.
        assertEquals("{\"n\":1}", row.getString("result_json_tag"));
        assertEquals("raw", row.getString("result_json"));

        // The async save returns before writing; select result 19 counts as a success, and the
        // unmatched ledger row takes org 5002 from the parameter.
        new SelectAccountService().asyncSaveSelectLogAndAccount(logParam("SEL-T4"),
                JSON.parseArray("[{\"batch_no\":\"SEL-B4\",\"select_result\":\"19\"}]"));
        // Polls every 50 ms for up to 5 seconds until the log row appears.
        long end = System.currentTimeMillis() + 5000;
        while (log("SEL-T4") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, log("SEL-T4").getInt("success_num"));
        assertEquals(5002L, QueryServiceHelper.queryOne("rim_select_account", "org", new QFilter("batch_no", "=", "SEL-B4").toArray()).getLong("org"));
    }
}

/*
 * Checks several InputOutInvoiceApplyService implementations against the local CloudServer, whose
 * received tasks are kept in TaxData.TASKS, by reading back the rim_down_log rows each run writes.
 * setUp must run first: it sets the request context for ORG, registers a cloud client, and saves
 * the cloud URL and the org's credentials. Rows kept in CONFIG are deleted by tearDown. Most tests
 * go through apply, which saves a rim_down_init row, calls divideObject over months starting two
 * months back, and returns the logs sorted by inout, type and dates, so every index-based
 * assertion depends on that order.
 */
package kd.imc.rim.common.invoice.download.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;
import stubs.cloud.CloudServer;
import stubs.cloud.TaxData;

/** Each channel's apply service applies against its stand-in and logs the task numbers it was given. */
class InputOutInvoiceApplyServicesTest {

    /**
     * Org id used for the request context and the cloud configuration row; the no-config case uses
     * 50599 so that no row matches.
     */
    static final long ORG = 50501L;
    /**
     * Rows that must not outlive the class; tearDown deletes each one, and tests add rows here
     * when they would otherwise change later checks.
     */
    private static final List<DynamicObject> CONFIG = new ArrayList<>();

    @BeforeAll
    static void setUp() throws IOException {
        // Saves and queries below run under this context, so it has to be set before the first
        // save.
        RequestContext.copyAndSet(new RequestContext("1", ORG, "t", "http://127.0.0.1/"));
        CloudServer.addClient("test5-client", "test5-secret", "test5-key-16char");
        // The address returned by CloudServer.start() is stored as the config url, which is where
        // the services find the cloud.
        CONFIG.add(save("invsm_param_configuration", "config_type", "dim_imc_config_fpy", "config_key", "url", "config_value", CloudServer.start()));
        // These credentials match the client registered just above, so the server accepts ORG's
        // requests.
        CONFIG.add(save("er_bd_kdinvoicecloudcfg", "org", ORG, "enable", true, "client_id", "test5-client",
                "client_secret", "test5-secret", "encrypt_key", "test5-key-16char"));
    }

    @AfterAll
    static void tearDown() {
        for (DynamicObject row : CONFIG) {
            // The entity name comes from the row's own type, so one loop deletes rows of different
            // entities.
            DeleteServiceHelper.delete(row.getType().getName(), new QFilter("id", "=", row.getLong("id")).toArray());
        }
    }

    /**
     * fieldValues alternate field name and value, e.g. ("org", ORG, "enable", true); an odd count
     * fails on fieldValues[i + 1]. The object is saved at once, and the returned object is what
     * tearDown later reads the id from.
     */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Logs are filtered by tax_no alone, so logs from an earlier run with the same tax number are
     * counted again; tests rely on this to see whether a second run adds rows.
     */
    static DynamicObjectCollection logs(String taxNo) {
        return QueryServiceHelper.query("rim_down_log", "id,taskno,inout,aws_invoice_type,invoice_startdate,invoice_enddate,gov_status",
                new QFilter("tax_no", "=", taxNo).toArray(), "inout,aws_invoice_type,invoice_startdate,invoice_enddate");
    }

    /** applies from the first day of the month before last, as the apply task asks with a "begin" date */
    static DynamicObjectCollection apply(InputOutInvoiceApplyService service, String taxNo, String dataTypes, String invoiceTypes) {
        // Data types go into output_download and invoice types into invoice_type, both as comma
        // lists.
        DynamicObject init = save("rim_down_init", "output_download", dataTypes, "invoice_type", invoiceTypes);
        List<Map<String, Date>> months = new ArrayList<>();
        // getMonthGroup fills months starting at the first day of the month two back, e.g. 1 March
        // for any day in May.
        DateUtils.getMonthGroup(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -2)), months);
        // divideObject returns nothing checked here; its effect is the logs read back on the next
        // line.
        service.divideObject(init, ORG, taxNo, months);
        return logs(taxNo);
    }

    private static JSONObject task(DynamicObject log) {
        // Returns null when the server recorded no task under the log's task number.
        return TaxData.TASKS.get(log.getString("taskno"));
    }

    /**
     * The start and end dates are joined with no separator, so a one-day range reads as the same
     * date twice.
     */
    private static String text(DynamicObject log) {
        return log.getString("inout") + "|" + log.getString("aws_invoice_type") + "|" + log.getString("gov_status") + "|"
                + DateUtils.format(log.getDate("invoice_startdate")) + DateUtils.format(log.getDate("invoice_enddate"));
    }

    @Test
    void holytaxAppliesThePastMonthsAndThisMonthOnceEachThroughTheCloud() {
        DynamicObjectCollection logs = apply(new HolytaxInputOutInvoiceApplyServiceImpl(), "T5-HOLY", "1,2", "4,87");
        assertEquals(6, logs.size());
        Date month = DateUtils.getFirstDateOfMonth(new Date());
        // Sorting by inout puts the three inout-1 rows first, so index 2 is the latest of them:
        // the current month, from its first day to today.
        assertEquals("1|4|2|" + DateUtils.format(month) + DateUtils.format(new Date()), text(logs.get(2)));
        // Index 3 is the first inout-2 row: the whole month two back, ending at
        // getLastDateOfMonthZero of that month.
        assertEquals("2|4|2|" + DateUtils.format(DateUtils.addMonth(month, -2))
                + DateUtils.format(DateUtils.getLastDateOfMonthZero(DateUtils.addMonth(month, -2))), text(logs.get(3)));
        // A second run for the same tax number leaves the count at 6, so ranges that are already
        // logged are not applied again.
        assertEquals(6, apply(new HolytaxInputOutInvoiceApplyServiceImpl(), "T5-HOLY", "1,2", "4,87").size());
    }

    @Test
    void aRefusedHolytaxApplyEndsTheRunWhileOtherFailuresAreLogged() {
        // a fully digital pilot enterprise (it issues fully digital invoices in the tax data) is refused: nothing is logged
        assertTrue(apply(new HolytaxInputOutInvoiceApplyServiceImpl(), "91440300MA5T5S002Y", "1,2", "4,26").isEmpty());
        // an org without cloud configuration fails every apply, each logged as an apply failure (7)
        DynamicObject init = save("rim_down_init", "output_download", "1", "invoice_type", "4,26");
        // Org 50599 has no er_bd_kdinvoicecloudcfg row, and months is passed as null.
        new HolytaxInputOutInvoiceApplyServiceImpl().divideObject(init, 50599L, "T5-HOLY-NOCFG", null);
        DynamicObjectCollection logs = logs("T5-HOLY-NOCFG");
        // Both invoice types still get a log although no month group was given.
        assertEquals(2, logs.size());
        assertEquals("7", logs.get(0).getString("gov_status"));
    }

    @Test
    void aisinoAppliesInputDeductibleTypesLocallyByMonthAndByDay() {
        // Four invoice types over two data types produce only four logs.
        DynamicObjectCollection logs = apply(new AisinoInputOutInvoiceApplyServiceImpl(), "T5-AIS", "1,2", "4,26,85,3");
        assertEquals(4, logs.size());
        String yesterday = DateUtils.format(DateUtils.addDay(new Date(), -1));
        // Every log is inout 1 and type 4, and its task number begins with the tax number instead
        // of being a number the cloud returned.
        assertTrue(logs.stream().allMatch(log -> text(log).startsWith("1|4|2|") && log.getString("taskno").startsWith("T5-AIS")));
        // One of the logs covers just yesterday, start and end alike.
        assertTrue(logs.stream().anyMatch(log -> text(log).equals("1|4|2|" + yesterday + yesterday)));
    }

    @Test
    void eachChannelAppliesOnlyTheTypesItCanDownload() {
        InputOutInvoiceApplyService holytax = new HolytaxInputOutInvoiceApplyServiceImpl();
        // Arguments are data type, invoice type and tax number.
        assertTrue(holytax.checkDownCustom("2", "4", "T5-C") && new ShuipanNewInputOutInvoiceApplyServiceImpl().checkDownCustom("1", "85", "T5-C"));
        // An empty invoice type is refused just like an unsupported one.
        assertFalse(holytax.checkDownCustom("1", "87", "T5-C") || holytax.checkDownCustom("6", "4", "T5-C") || holytax.checkDownCustom("1", "", "T5-C"));
        InputOutInvoiceApplyService aisino = new AisinoInputOutInvoiceApplyServiceImpl();
        assertTrue(aisino.checkDownCustom("1", "4", "T5-C"));
        // input only, no electric paper, deductible types only, electronic invoices when configured for the tax number
        assertFalse(aisino.checkDownCustom("2", "4", "T5-C") || aisino.checkDownCustom("1", "85", "T5-C")
                || aisino.checkDownCustom("1", "3", "T5-C") || aisino.checkDownCustom("1", "26", "T5-C"));
        // A rim_hx_e_invoice row keyed by the tax number with value 1 turns on type 26 for Aisino;
        // it is kept in CONFIG so that tearDown removes it.
        CONFIG.add(save("invsm_param_configuration", "config_type", "rim_hx_e_invoice", "config_key", "T5-C", "config_value", "1"));
        assertTrue(aisino.checkDownCustom("1", "26", "T5-C"));
    }

    @Test
    void lqAsksForCustomsSlipsByPaymentDaysAndOtherTypesByIssueDays() {
        InputOutInvoiceApplyService lq = new LqInputOutInvoiceApplyServiceImpl();
        DynamicObject init = save("rim_down_init", "output_download", "1", "invoice_type", "21,4");
        Date month = DateUtils.getFirstDateOfMonth(new Date());
        // Each call applies one type for the current month up to now and writes one log.
        lq.applyInputOutDownInvoice(null, init, "21", "1", ORG, "T5-LQ", month, new Date());
        lq.applyInputOutDownInvoice(null, init, "4", "1", ORG, "T5-LQ", month, new Date());
        DynamicObjectCollection logs = logs("T5-LQ");
        assertEquals(2, logs.size());
        // As strings, "21" sorts before "4", so index 0 is the type-21 task, whose tfrqq is the
        // month's first day in yyyyMMdd.
        assertEquals("PLHGJKSXZSQ|" + DateUtils.format(month, "yyyyMMdd"), task(logs.get(0)).getString("api_type") + "|" + task(logs.get(0)).getString("tfrqq"));
        JSONObject special = task(logs.get(1));
        // The type-4 task carries api_type PLFPXZSQ, fplx 01 and sjlx 1.
        assertEquals("PLFPXZSQ|01|1", special.getString("api_type") + "|" + special.getString("fplx") + "|" + special.getString("sjlx"));
    }

    @Test
    void lqInitAppliesUnselectedInvoicesAndCustomsSlipsFromTwoMonthsBack() {
        // Data types 1 and 6 with invoice type 4 yield two logs.
        DynamicObjectCollection logs = apply(new LqInputInvoiceInitApplyServiceImpl(), "T5-LQI", "1,6", "4");
        assertEquals(2, logs.size());
        String month = DateUtils.format(DateUtils.addMonth(new Date(), -2), "yyyyMM");
        // The inout-6 log has an empty aws_invoice_type and so sorts first; its task asks with
        // pzzl 01 for kpyf, the month two back in yyyyMM.
        assertEquals("6||01|" + month, logs.get(0).getString("inout") + "|" + logs.get(0).getString("aws_invoice_type") + "|"
                + task(logs.get(0)).getString("pzzl") + "|" + task(logs.get(0)).getString("kpyf"));
        // The second log is type 21, and its task has pzzl 03.
        assertEquals("21|03", logs.get(1).getString("aws_invoice_type") + "|" + task(logs.get(1)).getString("pzzl"));
    }

    @Test
    void shuipanAppliesThroughTheEncryptedCloudPost() {
        DynamicObjectCollection logs = apply(new ShuipanNewInputOutInvoiceApplyServiceImpl(), "T5-SP", "2", "26");
        // Data type 2 with invoice type 26 yields three logs.
        assertEquals(3, logs.size());
        JSONObject asked = task(logs.get(0));
        // The task sent for the first log carries the tax number, data type and invoice type, and
        // an endTime equal to the log's end date.
        assertEquals("T5-SP|2|26|" + DateUtils.format(logs.get(0).getDate("invoice_enddate")), asked.getString("taxNo") + "|" + asked.getString("dataType") + "|"
                + asked.getString("invoiceType") + "|" + asked.getString("endTime"));
    }
}

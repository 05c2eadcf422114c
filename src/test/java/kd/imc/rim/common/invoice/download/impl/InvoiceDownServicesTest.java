/*
 * Runs the download services on rim_down_log rows that the apply services write, with CloudServer
 * answering from the invoices and tasks in TaxData. A typical test registers a buyer through
 * company(), seeds invoices through invoices(), applies, then calls invoiceDown and checks the
 * log's status, counts and apply_step, plus the rows stored under its batch_no in
 * rim_down_account, rim_down_input or rim_input_table. setUp must run first. Each test uses its
 * own tax number, because logs() filters on tax_no alone, TaxData.INVOICES is never cleared, and
 * only CONFIG rows are deleted afterwards.
 */
package kd.imc.rim.common.invoice.download.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.UUID;
import stubs.bdm.AllEInvoiceInputHelper;
import stubs.cloud.CloudServer;
import stubs.cloud.TaxData;

/** Every download service that builds here, on logs of the apply services, against the stand-ins. */
public class InvoiceDownServicesTest {

    static final long ORG = 60621L;
    /**
     * The same context is set in setUp and passed to every invoiceDown call.
     */
    private static final RequestContext RC = new RequestContext("1", ORG, "t", "http://127.0.0.1/");
    private static final List<DynamicObject> CONFIG = new ArrayList<>();
    /**
     * TODAY is truncated to midnight and MONTH is its month's first day; both are fixed once at
     * class load for all tests.
     */
    private static final Date TODAY = DateUtils.trunc(new Date());
    private static final Date MONTH = DateUtils.getFirstDateOfMonth(TODAY);

    @BeforeAll
    static void setUp() throws IOException {
        RequestContext.copyAndSet(RC);
        CloudServer.addClient("test6-client", "test6-secret", "test6-key-16char");
        CONFIG.add(save("invsm_param_configuration", "config_type", "dim_imc_config_fpy", "config_key", "url", "config_value", CloudServer.start()));
        CONFIG.add(save("er_bd_kdinvoicecloudcfg", "org", ORG, "enable", true, "client_id", "test6-client", "client_secret", "test6-secret"));
    }

    @AfterAll
    static void tearDown() {
        CONFIG.forEach(row -> DeleteServiceHelper.delete(row.getType().getName(), new QFilter("id", "=", row.getLong("id")).toArray()));
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** count invoices of the cloud type bought by buyer in the tax data, deducted in taxPeriod (null: unselected) */
    public static void invoices(int count, String type, String buyer, String saler, Date date, String taxPeriod) {
        for (int i = 0; i < count; i++) {
            JSONObject invoice = new JSONObject();
            invoice.put("invoiceType", type);
            invoice.put("invoiceCode", "21".equals(type) ? "" : "4406");
            invoice.put("invoiceNo", buyer + type + i);
            invoice.put("invoiceDate", DateUtils.format(date));
            invoice.put("buyerTaxNo", buyer);
            invoice.put("salerTaxNo", saler);
            invoice.put("totalAmount", 113);
            invoice.put("invoiceStatus", "0");
            invoice.put("deductionFlag", taxPeriod == null ? "0" : "1");
            invoice.put("taxPeriod", taxPeriod);
            TaxData.INVOICES.add(invoice);
        }
    }

    /**
     * Registers the tax number in bdm_enterprise_baseinfo for ORG with the given authtype, and
     * returns the tax number so it can be used inline.
     */
    private static String company(String taxNo, String dkType) {
        save("bdm_enterprise_baseinfo", "number", taxNo, "org", ORG, "authtype", dkType);
        return taxNo;
    }

    /**
     * Sorted by inout, sync_type, aws_invoice_type and total_num; assertions by index and on list
     * order depend on this order.
     */
    public static DynamicObjectCollection logs(String taxNo) {
        return QueryServiceHelper.query("rim_down_log", "id,batch_no,taskno,inout,sync_type,aws_invoice_type,gov_status,download_errcode,total_num,apply_step",
                new QFilter("tax_no", "=", taxNo).toArray(), "inout,sync_type,aws_invoice_type,total_num");
    }

    private static DynamicObject log(String taxNo, int index) {
        // loadSingle reloads the whole entity by id, so the service gets a full object it can
        // change and save, not the query's projection.
        return BusinessDataServiceHelper.loadSingle(logs(taxNo).get(index).get("id"), "rim_down_log");
    }

    public static DynamicObjectCollection rows(String entity, String batchNo, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter("batch_no", "=", batchNo).toArray());
    }

    /**
     * Renders each row as its fields joined by "|", and the list as "[a|b, c|d]".
     */
    public static String text(List<DynamicObject> rows, String... fields) {
        return rows.stream().map(row -> {
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                text.append(text.length() == 0 ? "" : "|").append(row.getString(field));
            }
            return text.toString();
        }).collect(Collectors.toList()).toString();
    }

    @Test
    void holytaxDownloadsTheAppliedTaskPageByPageAndResumesAtTheFailedPage() {
        String taxNo = company("T6-HOLY", "2");
        invoices(3, "4", taxNo, "S6", TODAY, null);
        // A page size of 2 makes three invoices take two pages; the row is deleted in finally so
        // other tests keep the default.
        DynamicObject pageSize = save("invsm_param_configuration", "config_type", "rim_deduction", "config_key", "inout_down_pagesize", "config_value", "2");
        try {
            // Applies type 4, inout 1 for the current data of taxNo.
            new HolytaxInputOutInvoiceApplyServiceImpl().applyCurrentData(null, "4", "1", ORG, taxNo);
            InvoiceDownService service = new InOutputInvoiceDownServiceImpl();
            assertEquals("0000", service.invoiceDown(log(taxNo, 0), RC).getString("errcode"));
            // The log ends with status 8 and a total of 3 over the two pages.
            assertEquals("[1|4|8|3|3|1]", text(logs(taxNo), "inout", "aws_invoice_type", "gov_status", "download_errcode", "total_num", "apply_step"));
            String batchNo = logs(taxNo).get(0).getString("batch_no");
            assertEquals("[5|3|1, 5|3|1, 5|3|1]", text(rows("rim_down_account", batchNo, "status,data_type,data_type_tb"), "status", "data_type", "data_type_tb"));
            // The invoice numbers follow the buyer + type + index pattern of invoices().
            assertEquals("[1|3|T6-HOLY40, 1|3|T6-HOLY41, 1|3|T6-HOLY42]", text(rows("rim_down_input", batchNo, "inout,invoice_type,invoice_no"), "inout", "invoice_type", "invoice_no"));
            // page 2 failed last time: the 2 invoices of page 1 stay counted and only page 2 is asked again
            DynamicObject log = log(taxNo, 0);
            // Resumes at page 2 with the 2 invoices of page 1 kept; the log is changed only in
            // memory before invoiceDown gets it.
            log.set("apply_step", 2);
            log.set("total_num", 2);
            service.invoiceDown(log, RC);
            // The total stays 3: the 2 kept plus the 1 invoice on page 2.
            assertEquals("[8|3|1]", text(logs(taxNo), "gov_status", "total_num", "apply_step"));
            // Only one account row is added to the three from the first run.
            assertEquals(4, rows("rim_down_account", batchNo, "id").size());
        } finally {
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", pageSize.get("id")).toArray());
        }
    }

    @Test
    void aisinoAndTheInputTableDownloadTheInvoicesOfTheLogRangeWithTheirDeductionState() {
        String taxNo = company("T6-AIS", "3");
        // Giving the current month as taxPeriod sets deductionFlag 1 on both invoices.
        invoices(2, "4", taxNo, "S6", TODAY, DateUtils.format(TODAY, "yyyyMM"));
        new AisinoInputOutInvoiceApplyServiceImpl().applyHistoryData(null, "4", "1", ORG, taxNo, MONTH, TODAY);
        new AisinoInOutInvoiceDownServiceImpl().invoiceDown(log(taxNo, 0), RC);
        assertEquals("[1|8|2]", text(logs(taxNo), "inout", "gov_status", "total_num"));
        // The table log is saved directly with inout 3 and batch T6-TABLE over the same range.
        DynamicObject table = save("rim_down_log", "batch_no", "T6-TABLE", "tax_no", taxNo, "org", ORG, "inout", "3", "gov_status", "2",
                "invoice_startdate", MONTH, "invoice_enddate", TODAY);
        new InvoiceTableDownServiceImpl(true).invoiceDown(BusinessDataServiceHelper.loadSingle(table.get("id"), "rim_down_log"), RC);
        // Sorting by inout puts the Aisino log first, so the sublist holds only the table log.
        assertEquals("[3|8|2]", text(logs(taxNo).subList(1, 2), "inout", "gov_status", "total_num"));
        DynamicObjectCollection rows = rows("rim_input_table", "T6-TABLE", "tax_no,invoice_type,invoice_info");
        assertEquals("[T6-AIS|3, T6-AIS|3]", text(rows, "tax_no", "invoice_type"));
        // invoice_info keeps the deduction flag the invoice was seeded with.
        assertEquals("1", JSONObject.parseObject(rows.get(0).getString("invoice_info")).getString("deductionFlag"));
    }

    @Test
    void lqDownloadsTheFeedbackPackagesAndAnUnknownBatchIsAppliedAgain() {
        String taxNo = company("T6-LQ", "5");
        invoices(101, "4", taxNo, "S6", TODAY, null);
        // One invoice two months back, for a separate buyer used at the end of this test.
        invoices(1, "4", taxNo + "-OLD", "S6", DateUtils.addMonth(MONTH, -2), null);
        new LqInputOutInvoiceApplyServiceImpl().applyCurrentData(null, "4", "1", ORG, taxNo);
        InvoiceDownService service = new LqInOutInvoiceDownServiceImpl();
        // a package that does not decode leaves the log to be downloaded again
        DynamicObject unitTest = save("invsm_param_configuration", "config_type", "rim_config", "config_key", "unit_test", "config_value", "1");
        CacheHelper.put("Lq-PLFPXZSQFK", "{\"errcode\":\"0000\",\"data\":{\"packagecount\":1,\"cljg\":\"1\",\"sjl\":\"not gzip\"}}", 60);
        try {
            assertEquals("9999", service.invoiceDown(log(taxNo, 0), RC).getString("errcode"));
        } finally {
            // The cache entry is overwritten with an empty value and 0 seconds, and the flag is
            // deleted, so the next call does not read the bad package.
            CacheHelper.put("Lq-PLFPXZSQFK", "", 0);
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", unitTest.get("id")).toArray());
        }
        // The failed call left the log at status 2 with a total of 0.
        assertEquals("[2|0]", text(logs(taxNo), "gov_status", "total_num"));
        service.invoiceDown(log(taxNo, 0), RC);
        // The second call downloads all 101 invoices.
        assertEquals("[8|3|101]", text(logs(taxNo), "gov_status", "download_errcode", "total_num"));
        DynamicObject log = log(taxNo, 0);
        // A task number the server does not know, set only in memory, ends the log at status 7
        // with download_errcode 10.
        log.set("taskno", "T6-UNKNOWN");
        service.invoiceDown(log, RC);
        assertEquals("[7|10]", text(logs(taxNo), "gov_status", "download_errcode"));
        new LqInputOutInvoiceApplyServiceImpl().applyHistoryData(null, "4", "1", ORG, taxNo, MONTH, TODAY);
        DynamicObjectCollection logs = logs(taxNo);
        // Applying the same range again reuses that log, which gets a task number known to
        // TaxData.TASKS and status 2, instead of adding a second log.
        assertTrue(logs.size() == 1 && TaxData.TASKS.containsKey(logs.get(0).getString("taskno")) && "2".equals(logs.get(0).getString("gov_status")));
        // the unselected invoices of two months back, customs slips apart
        String oldTaxNo = company(taxNo + "-OLD", "5");
        // Both rim_down_init and the months are null here.
        new LqInputInvoiceInitApplyServiceImpl().divideObject(null, ORG, oldTaxNo, null);
        new LqInputInvoiceInitDownServiceImpl().invoiceDown(log(oldTaxNo, 0), RC);
        new LqInputInvoiceInitDownServiceImpl().invoiceDown(log(oldTaxNo, 1), RC);
        // The inout-6 log downloads the one old invoice; the type-21 log ends at status 9 with 0
        // because no type-21 invoice was seeded for this buyer.
        assertEquals("[6||8|1, 6|21|9|0]", text(logs(oldTaxNo), "inout", "aws_invoice_type", "gov_status", "total_num"));
        assertEquals("[2|1|1]", text(rows("rim_down_account", logs(oldTaxNo).get(0).getString("batch_no"), "status,data_type,data_type_tb"),
                "status", "data_type", "data_type_tb"));
    }

    @Test
    void aBatchLockedElsewhereOrASwitchedOffTaxNumberIsLeftAsItIs() {
        String taxNo = company("T6-LOCK", "2");
        new HolytaxInputOutInvoiceApplyServiceImpl().applyCurrentData(null, "4", "1", ORG, taxNo);
        DynamicObject log = log(taxNo, 0);
        InvoiceDownService service = new InOutputInvoiceDownServiceImpl();
        // The lock on the log's lock key is held while invoiceDown runs, which makes it return
        // 9999; try-with-resources releases the lock afterwards.
        try (DLock lock = LockUtils.createDLockByMd5(service.getLockKey(log.get("id")), "test")) {
            assertTrue(lock.tryLock());
            assertEquals("9999", service.invoiceDown(log, RC).getString("errcode"));
        }
        // A rim_down_off row with value 1 for the tax number makes invoiceDown return 99711; the
        // row is removed right after.
        DynamicObject off = save("invsm_param_configuration", "config_type", "rim_down_off", "config_key", taxNo, "config_value", "1");
        assertEquals("99711", service.invoiceDown(log, RC).getString("errcode"));
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", off.get("id")).toArray());
        // Neither refused call changed the log.
        assertEquals("[2|0]", text(logs(taxNo), "gov_status", "total_num"));
    }

    @Test
    void headersKeepTollInvoicesInABatchApartAndComeOnlyOnce() {
        String taxNo = company("T6-HEAD", "2");
        invoices(2, "4", taxNo, "S6", TODAY, null);
        invoices(1, "15", taxNo, "S6", TODAY, null);
        DynamicObject init = save("rim_down_init", "begin", TODAY);
        new HeaderInvoiceDownServiceImpl().invoiceDown(init, RC, ORG, taxNo);
        // The second call adds no log.
        new HeaderInvoiceDownServiceImpl().invoiceDown(init, RC, ORG, taxNo);
        DynamicObjectCollection logs = logs(taxNo);
        // The two type-4 invoices share one log and the type-15 invoice gets its own; the log with
        // total 1 sorts first.
        assertEquals("[1|1|3|1, 1|1|3|2]", text(logs, "inout", "sync_type", "gov_status", "total_num"));
        // The first log's only account row is the type-15 invoice.
        assertEquals("[2|1|1|T6-HEAD150]", text(rows("rim_down_account", logs.get(0).getString("batch_no"), "status,data_type,data_type_tb,invoice_no"),
                "status", "data_type", "data_type_tb", "invoice_no"));
    }

    @Test
    void taxPeriodDownloadsSplitMoreThan1000InvoicesAndAskAPeriodOnce() {
        String taxNo = company("T6-TAXP", "2");
        String period = DateUtils.format(TODAY, "yyyyMM");
        // 1001 invoices all deducted in the current period.
        invoices(1001, "4", taxNo, "S6", TODAY, period);
        DynamicObject init = save("rim_down_init", "begin", TODAY);
        new TaxperiodInvoiceDownServiceImpl().invoiceDown(init, RC, ORG, taxNo);
        new TaxperiodInvoiceDownServiceImpl().invoiceDown(init, RC, ORG, taxNo);
        // They are split into logs of 1000 and 1, both with the period as taskno, and the second
        // call adds none.
        assertEquals("[4|3|1|" + period + ", 4|3|1000|" + period + "]", text(logs(taxNo), "sync_type", "gov_status", "total_num", "taskno"));
        // Each pair is a tax number and its authtype; "4" picks the NewEtax service and anything
        // else the Shuipan one.
        for (String[] channel : new String[][]{{"T6-NETP", "4"}, {"T6-SPTP", "1"}}) {
            company(channel[0], channel[1]);
            invoices(1, "4", channel[0], "S6", TODAY, null);
            AllEInvoiceInputHelper.addTenant(channel[0], channel[0] + "-c", "secret", "test6-tenant-key", "account");
            InvoiceDownService service = "4".equals(channel[1]) ? new NewEtaxTaxperiodInvoiceDownServiceImpl() : new ShuipanNewTaxperiodInvoiceDownServiceImpl();
            // Org 0 is passed; the log still carries a task number beginning with the tax number.
            service.invoiceDown(init, RC, 0L, channel[0]);
            DynamicObject log = logs(channel[0]).get(0);
            assertEquals("4|6|true", log.getString("sync_type") + "|" + log.getString("gov_status") + "|" + log.getString("taskno").startsWith(channel[0]));
        }
    }

    @Test
    void newEtaxFilesOfALogAreAppliedAndDownloadedWithUrlsThatServeThePdf() {
        String taxNo = company("T6-FILE", "4");
        invoices(2, "4", taxNo, "S6", TODAY, null);
        AllEInvoiceInputHelper.addTenant(taxNo, "t6-file", "secret", "test6-tenant-key", "account");
        // An inout-1 log already at status 8 over the month, on which the file apply is based.
        DynamicObject log = save("rim_down_log", "tax_no", taxNo, "org", ORG, "inout", "1", "gov_status", "8", "aws_invoice_type", "4",
                "invoice_type", 3L, "invoice_startdate", MONTH, "invoice_enddate", TODAY);
        InvoiceDownService service = new NewEtaxInvoiceFileDownServiceImpl();
        // applyInvoiceFile writes a second log, which sorts after the first because its inout is
        // 7.
        service.applyInvoiceFile(log, "1", taxNo, ORG);
        service.invoiceDown(log(taxNo, 1), RC);
        DynamicObject fileLog = logs(taxNo).get(1);
        assertEquals("7|8|2", fileLog.getString("inout") + "|" + fileLog.getString("gov_status") + "|" + fileLog.getString("total_num"));
        // One account row for each invoice file.
        assertEquals("[7|4|7, 7|4|7]", text(rows("rim_down_account", fileLog.getString("batch_no"), "status,data_type,data_type_tb"), "status", "data_type", "data_type_tb"));
        JSONObject file = JSONObject.parseObject(rows("rim_down_input", fileLog.getString("batch_no"), "invoice_info").get(0).getString("invoice_info"));
        // The stored downloadUrl serves content that FileUtils reports as pdf.
        assertEquals("T6-FILE40|pdf", file.getString("invoiceNo") + "|" + FileUtils.downLoadAndUploadWithFileType(file.getString("downloadUrl"), null).getString("file_type"));
        // page 2 failed last time: the invoice of page 1 stays counted
        DynamicObject pageSize = save("invsm_param_configuration", "config_type", "rim_deduction", "config_key", "all_e_inout_down_pagesize", "config_value", "1");
        try {
            DynamicObject resumed = log(taxNo, 1);
            resumed.set("apply_step", 2);
            resumed.set("total_num", 1);
            service.invoiceDown(resumed, RC);
            // The total stays 2: the 1 kept plus the 1 file on page 2.
            assertEquals("8|2", logs(taxNo).get(1).getString("gov_status") + "|" + logs(taxNo).get(1).getString("total_num"));
        } finally {
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", pageSize.get("id")).toArray());
        }
    }

    @Test
    void aNewEtaxTaskNumberMadeFromTheTaxNumberIsAppliedAgainBeforeItIsDownloaded() {
        String taxNo = company("T6-OLD", "4");
        invoices(1, "4", taxNo, "S6", TODAY, null);
        AllEInvoiceInputHelper.addTenant(taxNo, "t6-old", "secret", "test6-tenant-key", "account");
        // rim_down_async for this tax number is kept in CONFIG, so it lasts until tearDown.
        CONFIG.add(save("invsm_param_configuration", "config_type", "rim_down_async", "config_key", taxNo, "config_value", "1"));
        // The taskno comes from UUID.getBatchNoByTaxNo, not from the server.
        save("rim_down_log", "tax_no", taxNo, "org", ORG, "inout", "1", "gov_status", "2", "taskno", UUID.getBatchNoByTaxNo(taxNo),
                "aws_invoice_type", "4", "invoice_type", 3L, "invoice_startdate", MONTH, "invoice_enddate", TODAY);
        InvoiceDownService service = InvoiceDownServiceFactory.newInstanceForDown("in_output", taxNo, true);
        // The first call returns 9999 and swaps in a task number known to TaxData.TASKS, without
        // adding a log.
        assertEquals("9999", service.invoiceDown(log(taxNo, 0), RC).getString("errcode"));
        assertTrue(logs(taxNo).size() == 1 && TaxData.TASKS.containsKey(logs(taxNo).get(0).getString("taskno")));
        // The second call then downloads the one invoice.
        service.invoiceDown(log(taxNo, 0), RC);
        assertEquals("[1|8|1]", text(logs(taxNo).subList(0, 1), "inout", "gov_status", "total_num"));
    }
}

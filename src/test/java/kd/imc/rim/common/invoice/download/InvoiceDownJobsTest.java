/*
 * Runs the invoice download jobs end to end against a local CloudServer: the apply task per
 * channel, queued apply logs, the download task with its failure limit, the service factory with
 * header downloads, and the dealing of downloaded batches into the pool. setUp registers a cloud
 * client and saves two configuration rows pointing at the server, and tearDown deletes them
 * together with any row a test adds to CONFIG. Each company's channel follows the authtype saved
 * in its enterprise row, so the same call gives different logs per type.
 */
package kd.imc.rim.common.invoice.download;

import static kd.imc.rim.common.invoice.download.impl.InvoiceDownServicesTest.invoices;
import static kd.imc.rim.common.invoice.download.impl.InvoiceDownServicesTest.logs;
import static kd.imc.rim.common.invoice.download.impl.InvoiceDownServicesTest.rows;
import static kd.imc.rim.common.invoice.download.impl.InvoiceDownServicesTest.save;
import static kd.imc.rim.common.invoice.download.impl.InvoiceDownServicesTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.invoice.download.impl.HolytaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.DateUtils;
import stubs.bdm.AllEInvoiceInputHelper;
import stubs.cloud.CloudServer;

/** The download jobs from their starts: apply task, queued applies, download task, header downloads, bookkeeping. */
class InvoiceDownJobsTest {

    /**
     * All rows here use this org, which the request context also carries with user 1.
     */
    static final long ORG = 70701L;
    private static final RequestContext RC = new RequestContext("1", ORG, "t", "http://127.0.0.1/");
    /**
     * Rows deleted after all tests; tests append rows they add, such as the download switch-off.
     */
    private static final List<DynamicObject> CONFIG = new ArrayList<>();
    private static final Date TODAY = DateUtils.trunc(new Date());

    @BeforeAll
    static void setUp() throws IOException {
        RequestContext.copyAndSet(RC);
        // Client id, secret and 16-character key must match the er_bd_kdinvoicecloudcfg row saved
        // for the org below.
        CloudServer.addClient("test7-client", "test7-secret", "test7-key-16char");
        // Points the cloud url configuration at the server just started.
        CONFIG.add(save("invsm_param_configuration", "config_type", "dim_imc_config_fpy", "config_key", "url", "config_value", CloudServer.start()));
        CONFIG.add(save("er_bd_kdinvoicecloudcfg", "org", ORG, "enable", true, "client_id", "test7-client", "client_secret", "test7-secret",
                "encrypt_key", "test7-key-16char"));
    }

    @AfterAll
    static void tearDown() {
        // Deletes each row by its own entity name and id.
        CONFIG.forEach(row -> DeleteServiceHelper.delete(row.getType().getName(), new QFilter("id", "=", row.getLong("id")).toArray()));
    }

    /**
     * Registers a tax number with authtype dkType for ORG; types 1 and 4 also get a tenant in
     * AllEInvoiceInputHelper.
     */
    private static String company(String taxNo, int dkType) {
        save("bdm_enterprise_baseinfo", "number", taxNo, "org", ORG, "authtype", String.valueOf(dkType));
        if (dkType == 1 || dkType == 4) {
            AllEInvoiceInputHelper.addTenant(taxNo, taxNo, "secret", "test7-tenant-key", "account");
        }
        return taxNo;
    }

    /**
     * Loads the rim_down_log rows of the tax numbers as full objects by their primary keys.
     */
    private static List<DynamicObject> load(String... taxNos) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("rim_down_log", new QFilter("tax_no", "in", taxNos).toArray(), "id", 0);
        return Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("rim_down_log")));
    }

    @Test
    void theApplyTaskAsksEachChannelForThePastMonthsAndThisMonth() throws Exception {
        StringBuilder applied = new StringBuilder();
        // Types 1 to 5 each get a company and an init config beginning on the first day of last
        // month, so the apply covers last month and this month.
        for (int type = 1; type <= 5; type++) {
            String taxNo = company("T7-APPLY" + type, type);
            // Type 5 is also asked for output download 6, giving it logs for in/out values 1 and
            // 6.
            DynamicObject init = save("rim_down_init", "output_download", type == 5 ? "1,6" : "1", "invoice_type", "4");
            JSONObject taxJson = new JSONObject();
            taxJson.put("configId", init.get("id"));
            taxJson.put("orgId", ORG);
            taxJson.put("taxNo", taxNo);
            taxJson.put("begin", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(TODAY, -1)));
            assertTrue(new InvoiceApplyServiceTask(taxJson).call());
            // a second run on the same day applies no period again (the fully digital channel only queues)
            assertTrue(type == 4 || new InvoiceApplyServiceTask(taxJson).call());
            // the fully digital channel queues its init months as apply logs (once per month and type, each with the whole list)
            String pending = type == 4 ? "" + QueryServiceHelper.query("rim_down_apply_log", "id", new QFilter("tax_no", "=", taxNo).toArray()).size()
                    : text(logs(taxNo), "inout", "gov_status");
            applied.append(type).append(pending);
        }
        // Types 1 and 2 get two logs at gov status 2 and type 3 three, type 4 queues four apply
        // logs, and type 5 gets two logs each for 1 and 6.
        assertEquals("1[1|2, 1|2]2[1|2, 1|2]3[1|2, 1|2, 1|2]445[1|2, 1|2, 6|2, 6|2]", applied.toString());
    }

    @Test
    void queuedAppliesGoThroughTheChannelAndEndAsAppliedOrRefused() throws InterruptedException {
        // A type 2 company whose current month range is queued twice, for invoice types 4 and 87.
        String taxNo = company("T7-QUEUE", 2);
        List<Map<String, Date>> months = new ArrayList<>();
        DateUtils.getMonthGroup(DateUtils.getFirstDateOfMonth(TODAY), months);
        InvoiceApplyLogService service = new InvoiceApplyLogService();
        service.saveInitApplyLog(ORG, taxNo, "1", "4", months);
        service.saveInitApplyLog(ORG, taxNo, "1", "87", months);
        // The queue is handled on another thread; the loop waits up to 5 seconds until no apply
        // log is left at status 2.
        service.asyncExecuteApply();
        QFilter pending = new QFilter("tax_no", "=", taxNo).and("status", "=", "2");
        for (int i = 0; i < 100 && QueryServiceHelper.queryOne("rim_down_apply_log", "id", pending.toArray()) != null; i++) {
            Thread.sleep(50);
        }
        // Type 4 ends applied at 1 and type 87 refused at 0; only type 4 leaves a down log,
        // pending at gov status 2.
        assertEquals("[4|1, 87|0]", text(QueryServiceHelper.query("rim_down_apply_log", "aws_invoice_type,status",
                new QFilter("tax_no", "=", taxNo).toArray(), "aws_invoice_type"), "aws_invoice_type", "status"));
        assertEquals("[1|4|2]", text(logs(taxNo), "inout", "aws_invoice_type", "gov_status"));
    }

    @Test
    void theDownloadTaskDownloadsEachKindOfLogAndStopsAtTheErrorLimit() throws Exception {
        String holy = company("T7-DOWN2", 2);
        String lq = company("T7-DOWN5", 5);
        // One invoice each: today for the type 2 company, yesterday for the type 5 one.
        invoices(1, "4", holy, "S7", TODAY, DateUtils.format(TODAY, "yyyyMM"));
        invoices(1, "4", lq, "S7", DateUtils.addDay(TODAY, -1), null);
        // Creates today's in/out 1 log for the type 2 company; the in/out 3 and type 5 in/out 4
        // logs are saved by hand.
        new HolytaxInputOutInvoiceApplyServiceImpl().applyCurrentData(null, "4", "1", ORG, holy);
        save("rim_down_log", "tax_no", holy, "org", ORG, "inout", "3", "gov_status", "2", "aws_invoice_type", "4",
                "invoice_startdate", DateUtils.getFirstDateOfMonth(TODAY), "invoice_enddate", TODAY);
        save("rim_down_log", "tax_no", lq, "org", ORG, "inout", "4", "gov_status", "2", "aws_invoice_type", "4", "invoice_type", 3L,
                "invoice_startdate", DateUtils.addDay(TODAY, -1));
        // An empty result means no tax number reached the failure limit given last; each log ends
        // at gov status 8 with its one invoice.
        assertEquals("", new InvoiceDownServiceTask(RC, load(holy, lq), 1).call());
        assertEquals("[1|8|1, 3|8|1, 4|8|1]", text(load(holy, lq), "inout", "gov_status", "total_num"));

        // a switched-off tax number fails with "needs login": at the second failure the task stops and describes the logs
        // after it, the done log it skipped coming first
        String off = company("T7-OFF", 2);
        save("rim_down_log", "tax_no", off, "org", ORG, "inout", "1", "gov_status", "1", "taskno", "T7-OFF-DONE");
        for (int i = 0; i < 3; i++) {
            save("rim_down_log", "tax_no", off, "org", ORG, "inout", "1", "gov_status", "2", "taskno", "T7-OFF" + i);
        }
        // The rim_down_off row switches download off for this tax number; adding it to CONFIG gets
        // it deleted after the tests.
        CONFIG.add(save("invsm_param_configuration", "config_type", "rim_down_off", "config_key", off, "config_value", "1"));
        // With limit 2 the result is the tax number that reached it.
        assertEquals(off, new InvoiceDownServiceTask(RC, load(off), 2).call());
        assertEquals("[1|, 2|, 2|, 2|下载已配置关闭,请重新配置]", text(load(off), "gov_status", "description"));
        // a channel with no in/out download answers an error
        String bw = company("T7-DOWN6", 6);
        // A type 6 log for in/out 1 gets errcode 0203 straight from downInvoice.
        assertEquals("0203", InvoiceDownHelper.downInvoice(save("rim_down_log", "tax_no", bw, "org", ORG, "inout", "1", "gov_status", "2"), RC).getString("errcode"));
    }

    @Test
    void theFactoryNamesAHeaderAndTaxPeriodServicePerChannelAndHeadersComeOnce() {
        StringBuilder names = new StringBuilder();
        // For each type and download kind the factory's class is recorded by a short name, or a
        // dash when it returns null.
        for (int type = 1; type <= 6; type++) {
            String taxNo = company("T7-HEAD" + type, type);
            for (String downType : new String[]{"head", "taxperiod", "input_init_down", "invoice_file_down", "in_output"}) {
                InvoiceDownService service = InvoiceDownServiceFactory.newInstanceForDown(downType, taxNo);
                names.append(service == null ? "-" : service.getClass().getSimpleName().replaceAll("Invoice|DownServiceImpl", "")).append(' ');
            }
            names.append('|');
        }
        assertEquals("- ShuipanNewTaxperiod - - ShuipanNewInOut |Header Taxperiod - - InOutput |AisinoHeader - - - AisinoInOut |"
                + "- NewEtaxTaxperiod - NewEtaxFile NewEtaxInOutSync |LqHeader - LqInputInit - LqInOut |BwHeader - - - - |", names.toString());

        // An init beginning three days back, so two type 4 invoices from yesterday fall inside it.
        DynamicObject init = save("rim_down_init", "begin", DateUtils.addDay(TODAY, -3));
        String taxNo = "T7-HEAD5";
        invoices(2, "4", taxNo, "S7", DateUtils.addDay(TODAY, -1), null);
        InvoiceDownServiceFactory.newInstanceForDown("head", taxNo).invoiceDown(init, RC, ORG, taxNo);
        // The second header download adds no log: one log with sync type 1, gov status 3 and both
        // invoices counted, its two account rows at status 2.
        InvoiceDownServiceFactory.newInstanceForDown("head", taxNo).invoiceDown(init, RC, ORG, taxNo);
        assertEquals("[1|1|3|2]", text(logs(taxNo), "inout", "sync_type", "gov_status", "total_num"));
        assertEquals("[2|1|1, 2|1|1]", text(rows("rim_down_account", logs(taxNo).get(0).getString("batch_no"), "status,data_type,data_type_tb"),
                "status", "data_type", "data_type_tb"));
    }

    /**
     * Wraps one invoice of the given type, number and deduction flag in an array, with a download
     * url built from the number.
     */
    private static JSONArray invoice(String type, String no, String deductionFlag) {
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", type);
        invoice.put("invoiceCode", "4407");
        invoice.put("invoiceNo", no);
        invoice.put("invoiceDate", "2026-01-05");
        invoice.put("totalAmount", 113);
        invoice.put("deductionFlag", deductionFlag);
        invoice.put("downloadUrl", "http://files/" + no);
        return new JSONArray(Arrays.asList(invoice));
    }

    @Test
    void dealtBatchesBecomePoolInvoicesByDataTypeAndTheirLogsCountTheDoneRows() {
        InvoiceDownService service = new InOutputInvoiceDownServiceImpl();
        // Rows at status 5 for an input (last argument 1) and an output (2) invoice, then status 7
        // file rows in T7-B3 for a pooled and an unpooled number.
        service.insertSyncInputOutDataAccount(invoice("4", "T7-IN", "1"), "T7-B1", "5", "3", ORG, "1");
        service.insertSyncInputOutDataAccount(invoice("4", "T7-OUT", "1"), "T7-B2", "5", "3", ORG, "2");
        service.insertSyncInputOutDataAccount(invoice("4", "T7-IN", ""), "T7-B3", "7", "4", ORG, "7");
        service.insertSyncInputOutDataAccount(invoice("4", "T7-NONE", ""), "T7-B3", "7", "4", ORG, "7");
        for (String status : new String[]{"1", "3", "0"}) {
            // Batch T7-B4 gets rows at statuses 1, 3 and 0 for the counts checked at the end.
            service.insertSyncInputOutDataAccount(invoice("4", "T7-S" + status, ""), "T7-B4", status, "3", ORG, "2");
        }
        // Logs pairing batch numbers with starting gov statuses; T7-B5 and T7-B6 have no account
        // rows.
        String[][] logs = {{"T7-B1", "8"}, {"T7-B3", "2"}, {"T7-B4", "8"}, {"T7-B5", "6"}, {"T7-B6", "3"}};
        for (String[] log : logs) {
            save("rim_down_log", "tax_no", "T7-DEAL", "org", ORG, "batch_no", log[0], "gov_status", log[1]);
        }
        // Deals the three batches in the order given; T7-B4 is left for the counting below.
        InvoiceDownHelper.dealInvoice(new LinkedHashSet<>(Arrays.asList("T7-B1", "T7-B2", "T7-B3")));
        // input rows carry the deduction state into the pool, output rows do not; a file waits for its invoice
        List<DynamicObject> pool = QueryServiceHelper.query("rim_invoice", "serial_no,invoice_no,invoice_type,authenticate_flag,check_status,org",
                new QFilter("invoice_no", "in", Arrays.asList("T7-IN", "T7-OUT", "T7-NONE")).toArray(), "invoice_no");
        assertEquals("[T7-IN|3|1|1|70701, T7-OUT|3||1|70701]", text(pool, "invoice_no", "invoice_type", "authenticate_flag", "check_status", "org"));
        assertEquals(2, QueryServiceHelper.query("rim_inv_special", "id", new QFilter("serial_no", "in",
                pool.stream().map(row -> row.get("serial_no")).collect(Collectors.toList())).toArray()).size());
        assertEquals("http://files/T7-IN", QueryServiceHelper.queryOne("rim_invoice_file_aws", "download_url",
                new QFilter("serial_no", "=", pool.get(0).getString("serial_no")).toArray()).getString("download_url"));
        // Ordered by batch and number, the dealt input and output rows and the T7-B3 file row of
        // the pooled T7-IN move to 1, while T7-NONE keeps 7.
        assertEquals("[1, 1, 1, 7]", text(QueryServiceHelper.query("rim_down_account", "status", new QFilter("batch_no", "in",
                Arrays.asList("T7-B1", "T7-B2", "T7-B3")).toArray(), "batch_no,invoice_no"), "status"));

        InvoiceDownHelper.updateDescription(load("T7-DEAL"), "暂停下载");
        // T7-B1 goes from 8 to 1 with its one done row and T7-B6 from 3 to 1 with none, while
        // T7-B4 keeps 8 with two of its three rows done.
        InvoiceDownHelper.updateSuccessStatus(load("T7-DEAL").toArray(new DynamicObject[0]));
        // rows 1 and 3 count as done; a batch without rows counts as done too; only open logs (2, 6) get the description
        assertEquals("[1|1|, 2|1|暂停下载, 8|2|, 6|0|暂停下载, 1|0|]", text(load("T7-DEAL"), "gov_status", "success_num", "description"));
    }
}

// Stand-in for the host platform's part: sets a request context, starts the stand-in cloud, stores one company and
// calls the module's entry points (apply, download, pool, check, selection ledger), printing what they return and store.
package stubs.host;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.checknew.impl.AwsCheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.download.InvoiceApplyServiceTask;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.utils.DateUtils;
import stubs.cloud.CloudServer;

public class RimExample {

    /** a buyer of the stand-in tax data, on the channel type 2 */
    private static final String TAX_NO = "91440300MA5T5B001X";

    public static void main(String[] args) throws Exception {
        String url = CloudServer.start();
        CloudServer.addClient("example-client", "example-secret", "example-key-16ch");
        long orgId = save("bos_org", "number", "EX01", "name", "示例公司").getLong("id");
        RequestContext rc = RequestContext.copyAndSet(new RequestContext("1", orgId, "example", "http://127.0.0.1/ierp/"));
        save("bdm_enterprise_baseinfo", "org", orgId, "number", TAX_NO, "name", "示例公司", "authtype", "2");
        save("er_bd_kdinvoicecloudcfg", "org", orgId, "enable", true, "client_id", "example-client",
                "client_secret", "example-secret", "encrypt_key", "example-key-16ch");
        save("invsm_param_configuration", "config_type", "dim_imc_config_fpy", "config_key", "url", "config_value", url);
        DynamicObject init = save("rim_down_init", "output_download", "1", "invoice_type", "4,26");

        JSONObject taxJson = new JSONObject();
        taxJson.put("configId", init.get("id"));
        taxJson.put("orgId", orgId);
        taxJson.put("taxNo", TAX_NO);
        taxJson.put("begin", DateUtils.stringToDate("202610", "yyyyMM"));
        System.out.println("apply: " + new InvoiceApplyServiceTask(taxJson).call());
        print("rim_down_log", "inout,aws_invoice_type,invoice_startdate,invoice_enddate,taskno,gov_status");

        List<DynamicObject> logs = Arrays.asList(BusinessDataServiceHelper.load(
                QueryServiceHelper.queryPrimaryKeys("rim_down_log", filter(), "id", 0).toArray(),
                EntityMetadataCache.getDataEntityType("rim_down_log")));
        System.out.println("download: '" + new InvoiceDownServiceTask(rc, logs, 3).call() + "'");
        Set<String> batchNos = new TreeSet<>();
        logs.forEach(log -> batchNos.add(log.getString("batch_no")));
        InvoiceDownHelper.dealInvoice(batchNos);
        InvoiceDownHelper.updateSuccessStatus(BusinessDataServiceHelper.load("rim_down_log", "id", filter()));
        print("rim_down_log", "aws_invoice_type,invoice_startdate,gov_status,download_errcode,total_num,success_num");
        List<DynamicObject> pool = QueryServiceHelper.query("rim_invoice",
                "serial_no,invoice_code,invoice_no,invoice_type,invoice_date,invoice_amount,total_tax_amount,authenticate_flag",
                new QFilter("buyer_tax_no", "=", TAX_NO).toArray(), "invoice_no");
        System.out.println("rim_invoice: " + pool);

        Map<String, Object> ext = new HashMap<>();
        ext.put("orgId", orgId);
        CheckParam checkParam = new CheckParam("4400242130", "50000001", 4L, DateUtils.stringToDate("2026-10-15"),
                new BigDecimal("2000"), "", ext);
        System.out.println("check: " + JSON.toJSONString(new AwsCheckService().checkInvoice(checkParam)));

        JSONArray accounts = new JSONArray();
        for (DynamicObject invoice : pool) {
            JSONObject account = new JSONObject();
            account.put("serial_no", invoice.getString("serial_no"));
            account.put("batch_no", "EX-SELECT");
            account.put("select_result", "1");
            accounts.add(account);
        }
        new SelectAccountService().saveSelectLogAndAccount(JSON.parseObject("{\"taskNo\":\"EX-SELECT\",\"taxPeriod\":\""
                + DateUtils.format(new java.util.Date(), "yyyyMM") + "\",\"orgId\":" + orgId + ",\"taxNo\":\"" + TAX_NO + "\"}"), accounts);
        System.out.println("rim_select_log: " + QueryServiceHelper.query("rim_select_log",
                "task_no,tax_period,total_num,success_num,fail_num,invoice_amount,total_tax_amount,effective_tax_amount", null));
        System.out.println("rim_select_account: " + QueryServiceHelper.query("rim_select_account",
                "invoice_no,invoice_amount,effective_tax_amount,select_result", null));
    }

    private static QFilter[] filter() {
        return new QFilter("tax_no", "=", TAX_NO).toArray();
    }

    private static void print(String entity, String fields) {
        System.out.println(entity + ": " + QueryServiceHelper.query(entity, fields, filter(), "id"));
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}

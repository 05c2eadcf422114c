// Stand-in for the other application's deduction service on the direct tax channel: the apply for unselected invoices gives a task number, its feedback the task's invoices in gzip packages.
package stubs.bdm;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import stubs.cloud.CloudServer;
import stubs.cloud.TaxData;

public class DeductApiService {

    /**
     * WGXSJCSHQDXZSQDKGX (nsrsbh, kpyf yyyyMM, pzzl 01 invoices / 03 customs slips) gives pclsh; its feedback
     * WGXSJCSHQDXZSQFKDKGX (pclsh, packageno) gives the package of the buyer's unselected invoices of that month.
     */
    public JSONObject send(JSONObject param) {
        String apiType = param.getString("api_type");
        if ("WGXSJCSHQDXZSQDKGX".equals(apiType)) {
            String pzzl = param.getString("pzzl");
            return InvoiceCollectionService.apply(param, String.valueOf(param.getString("kpyf")).matches("\\d{6}")
                    && ("01".equals(pzzl) || "03".equals(pzzl)), "pclsh");
        } else if ("WGXSJCSHQDXZSQFKDKGX".equals(apiType)) {
            JSONObject task = InvoiceCollectionService.task(param, "pclsh");
            if (task == null) {
                return CloudServer.result("6002", "批次流水号不存在");
            }
            String month = task.getString("kpyf");
            JSONObject asked = InvoiceCollectionService.asked(param, "1", "03".equals(task.getString("pzzl")) ? "21" : "", month + "01", month + "31");
            List<JSONObject> invoices = TaxData.select(asked);
            invoices.removeIf(invoice -> "01".equals(task.getString("pzzl")) == "21".equals(invoice.getString("invoiceType"))
                    || !"0".equals(invoice.getString("deductionFlag")));
            return InvoiceCollectionService.packages(invoices, param.getString("packageno"));
        }
        return CloudServer.result("0005", "不支持的接口类型:" + apiType);
    }
}

// Stand-in for the other application's deduction service on the direct tax channel: the apply for unselected invoices gives a task number.
package stubs.bdm;

import com.alibaba.fastjson.JSONObject;

import stubs.cloud.CloudServer;

public class DeductApiService {

    /** WGXSJCSHQDXZSQDKGX (nsrsbh, kpyf yyyyMM, pzzl 01 invoices / 03 customs slips) gives pclsh. */
    public JSONObject send(JSONObject param) {
        String apiType = param.getString("api_type");
        if ("WGXSJCSHQDXZSQDKGX".equals(apiType)) {
            String pzzl = param.getString("pzzl");
            return InvoiceCollectionService.apply(param, String.valueOf(param.getString("kpyf")).matches("\\d{6}")
                    && ("01".equals(pzzl) || "03".equals(pzzl)), "pclsh");
        }
        return CloudServer.result("0005", "不支持的接口类型:" + apiType);
    }
}

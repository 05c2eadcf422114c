// Stand-in for the invoice cloud's invoice check: compares the request with the invoice in the tax data.
package stubs.cloud;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCheck {

    /** cloud types checked on the total amount (used car, fully digital invoices); the others on invoiceAmount */
    private static final Set<String> TOTAL_AMOUNT_TYPES = new HashSet<>(Arrays.asList("13", "26", "27", "28", "29"));

    /**
     * Not found: 0009; type, date, amount or check code (last six) given and different: 0006; else 0000 with the
     * invoice, its checked amount under "amount".
     */
    static Object check(CloudServer.Request request) {
        JSONObject param = request.json();
        JSONObject invoice = TaxData.find(param.getString("invoiceCode"), param.getString("invoiceNo"));
        if (invoice == null) {
            return CloudServer.result("0009", "所查发票不存在");
        }
        String type = invoice.getString("invoiceType");
        String amountKey = TOTAL_AMOUNT_TYPES.contains(type) ? "totalAmount" : "invoiceAmount";
        String checkCode = param.getString("checkCode");
        boolean same = type.equals(param.getString("invoiceType"))
                && invoice.getString("invoiceDate").equals(param.getString("invoiceDate"))
                && (param.getBigDecimal("amount") == null
                        || param.getBigDecimal("amount").compareTo(invoice.getBigDecimal(amountKey)) == 0)
                && (StringUtils.isEmpty(checkCode)
                        || StringUtils.right(invoice.getString("checkCode"), 6).equals(StringUtils.right(checkCode, 6)));
        if (!same) {
            return CloudServer.result("0006", "数据不符");
        }
        JSONObject data = (JSONObject) invoice.clone();
        data.put("amount", invoice.getBigDecimal("invoiceAmount"));
        JSONObject answer = CloudServer.result("0000", "查验成功");
        answer.put("data", data);
        return answer;
    }
}

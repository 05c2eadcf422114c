// Stand-in for the tax authority's invoice data behind the invoice cloud: the invoices of cloud/taxdata.json.
package stubs.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Each invoice: invoiceType (the cloud type code), invoiceCode, invoiceNo, invoiceDate (yyyy-MM-dd), buyer and
 * seller names and tax numbers, invoiceAmount, totalTaxAmount, totalAmount, checkCode, invoiceStatus,
 * deductionFlag and items.
 */
public class TaxData {

    public static final JSONArray INVOICES = load("cloud/taxdata.json");

    private static JSONArray load(String resource) {
        try (InputStream in = TaxData.class.getClassLoader().getResourceAsStream(resource)) {
            return JSON.parseObject(in, StandardCharsets.UTF_8, JSONArray.class);
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    /** The invoice with this code (empty for fully digital invoices) and number, or null. */
    public static JSONObject find(String invoiceCode, String invoiceNo) {
        for (int i = 0; i < INVOICES.size(); i++) {
            JSONObject invoice = INVOICES.getJSONObject(i);
            if (invoice.getString("invoiceNo").equals(invoiceNo)
                    && invoice.getString("invoiceCode").equals(invoiceCode == null ? "" : invoiceCode.trim())) {
                return invoice;
            }
        }
        return null;
    }
}

// Stand-in for the tax authority's invoice data behind the invoice cloud: the invoices of cloud/taxdata.json.
package stubs.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Each invoice: invoiceType (the cloud type code), invoiceCode, invoiceNo, invoiceDate (yyyy-MM-dd), buyer and
 * seller names and tax numbers, invoiceAmount, totalTaxAmount, totalAmount, checkCode, invoiceStatus,
 * deductionFlag, taxPeriod (yyyyMM, the period a deducted invoice went into) and items. The download applies of
 * the cloud and of the direct channel record what they were asked as tasks.
 */
public class TaxData {

    public static final JSONArray INVOICES = load("cloud/taxdata.json");

    /** task number -> what the apply asked */
    public static final Map<String, JSONObject> TASKS = new ConcurrentHashMap<>();

    public static String newTask(JSONObject asked) {
        String taskNo = UUID.randomUUID().toString().replace("-", "");
        TASKS.put(taskNo, asked);
        return taskNo;
    }

    /**
     * The invoices of taxNo as buyer, or as seller when dataType is "2", of invoiceType (empty: any), dated from
     * startTime to endTime and deducted from startTaxPeriod to endTaxPeriod (each bound empty: open).
     */
    public static List<JSONObject> select(JSONObject asked) {
        String party = "2".equals(asked.getString("dataType")) ? "salerTaxNo" : "buyerTaxNo";
        String type = asked.getString("invoiceType");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < INVOICES.size(); i++) {
            JSONObject invoice = INVOICES.getJSONObject(i);
            if (invoice.getString(party).equals(asked.getString("taxNo"))
                    && (StringUtils.isEmpty(type) || Arrays.asList(type.split(",")).contains(invoice.getString("invoiceType")))
                    && within(invoice.getString("invoiceDate"), asked.getString("startTime"), asked.getString("endTime"))
                    && within(invoice.getString("taxPeriod"), asked.getString("startTaxPeriod"), asked.getString("endTaxPeriod"))) {
                rows.add(invoice);
            }
        }
        return rows;
    }

    private static boolean within(String value, String from, String to) {
        return (StringUtils.isEmpty(from) || value != null && value.compareTo(from) >= 0)
                && (StringUtils.isEmpty(to) || value != null && value.compareTo(to) <= 0);
    }

    /** Whether the tax number buys or sells any invoice of the data. */
    public static boolean knows(String taxNo) {
        return INVOICES.stream().map(JSONObject.class::cast)
                .anyMatch(i -> i.getString("buyerTaxNo").equals(taxNo) || i.getString("salerTaxNo").equals(taxNo));
    }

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

// Stand-in for the invoice cloud's deduction channels: tax period, statistics, deduction state and increments, download applies and their pages, invoice files, e-tax login.
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Every answer comes from the tax data and the tasks the applies created. Applies of the direct channel (bdm) are
 * in stubs.bdm; their tasks share {@link TaxData#TASKS}.
 */
public class Deduction {

    /** increments received (07): tax number|code|number */
    private static final Set<String> RECEIVED = ConcurrentHashMap.newKeySet();

    /** fpdk_getTaxPeriod: the current month as skssq, for a tax number the tax data knows */
    static Object taxPeriod(CloudServer.Request request) {
        String taxNo = request.json().getString("taxNo");
        if (!TaxData.knows(taxNo)) {
            return CloudServer.result("1001", "税号未开通抵扣服务:" + taxNo);
        }
        JSONObject data = new JSONObject();
        data.put("skssq", new SimpleDateFormat("yyyyMM").format(new Date()));
        return ok(data);
    }

    /** fpdk_getStatisticTable: the buyer's invoices deducted in the period (yyyy-MM) */
    static Object statistics(CloudServer.Request request) {
        JSONObject param = request.json();
        String period = StringUtils.remove(param.getString("period"), '-');
        if (StringUtils.length(period) != 6) {
            return CloudServer.result("2002", "税期格式错误");
        }
        JSONObject asked = new JSONObject();
        asked.put("taxNo", param.getString("taxNo"));
        asked.put("startTaxPeriod", period);
        asked.put("endTaxPeriod", period);
        return ok(TaxData.select(asked));
    }

    /**
     * fpdk_queryInvoices by synctype: 04 the buyer's invoices of searchOpt with their deduction state, page pageNo of pageSize; 06 the next
     * page of invoices not yet received, as a task; 07 the receipt of such a task (synccondition).
     */
    static Object queryInvoices(CloudServer.Request request) {
        JSONObject param = request.json();
        String taxNo = param.getString("taxNo");
        String synctype = String.valueOf(param.getString("synctype"));
        if ("04".equals(synctype)) {
            JSONObject asked = param.getJSONObject("searchOpt") == null ? new JSONObject() : param.getJSONObject("searchOpt");
            asked.put("taxNo", taxNo);
            asked.remove("dataType");
            return page(TaxData.select(asked), asked.getIntValue("pageNo"), asked.getIntValue("pageSize"));
        } else if ("06".equals(synctype)) {
            JSONObject asked = new JSONObject();
            asked.put("taxNo", taxNo);
            List<JSONObject> rows = TaxData.select(asked);
            rows.removeIf(invoice -> RECEIVED.contains(key(taxNo, invoice)));
            int size = param.getIntValue("pageSize") > 0 ? param.getIntValue("pageSize") : 100;
            List<JSONObject> page = rows.subList(0, Math.min(size, rows.size()));
            asked.put("received", page.stream().map(invoice -> key(taxNo, invoice)).collect(Collectors.toList()));
            JSONObject answer = ok(page);
            answer.put("taskNo", TaxData.newTask(asked));
            answer.put("continueFlag", rows.size() > page.size() ? "Y" : "N");
            return answer;
        } else if ("07".equals(synctype)) {
            JSONObject task = TaxData.TASKS.get(String.valueOf(param.getString("synccondition")));
            if (task == null || task.getJSONArray("received") == null) {
                return CloudServer.result("1003", "任务号不存在");
            }
            RECEIVED.addAll(task.getJSONArray("received").toJavaList(String.class));
            return ok(null);
        }
        return CloudServer.result("2002", "不支持的同步类型:" + synctype);
    }

    /**
     * fpdk_downloadInvoicesApply (fplxs, sjlxs, kprqq, kprqz): refused for a fully digital pilot enterprise (one
     * that issues fully digital invoices); data echoes the request with the task number rwh
     */
    static Object holytaxApply(CloudServer.Request request) {
        JSONObject param = request.json();
        if (isPilot(param.getString("taxNo"))) {
            return CloudServer.result("1002", "该企业为全电试点企业，请使用数电通道");
        }
        JSONObject asked = asked(param, "sjlxs", "fplxs", "kprqq", "kprqz");
        if (asked == null) {
            return CloudServer.result("2002", "参数错误");
        }
        JSONObject data = new JSONObject();
        data.put("rwh", TaxData.newTask(asked));
        data.put("sjlx", asked.getString("dataType"));
        data.put("fplx", asked.getString("invoiceType"));
        data.put("kprqq", asked.getString("startTime"));
        data.put("kprqz", asked.getString("endTime"));
        return ok(data);
    }

    /** new_fpdk_fullInvoiceDownloadApply (dataType, invoiceType, startTime/endTime or start/endTaxPeriod): batchNo */
    static Object newApply(CloudServer.Request request) {
        JSONObject param = request.json();
        boolean periods = StringUtils.isEmpty(param.getString("startTime"));
        JSONObject asked = asked(param, "dataType", "invoiceType", periods ? "startTaxPeriod" : "startTime", periods ? "endTaxPeriod" : "endTime");
        if (asked == null) {
            return CloudServer.result("2002", "参数错误");
        }
        JSONObject data = new JSONObject();
        data.put("batchNo", TaxData.newTask(asked));
        return ok(data);
    }

    /** the download and file queries: the invoices of the task (batchNo or rwh), page currentPage of pageSize */
    static Object download(CloudServer.Request request) {
        JSONObject param = request.json();
        JSONObject asked = TaxData.TASKS.get(StringUtils.defaultIfEmpty(param.getString("batchNo"), param.getString("rwh")));
        if (asked == null || asked.containsKey("received")) {
            return CloudServer.result("1003", "任务号不存在");
        }
        return page(TaxData.select(asked), param.getIntValue("currentPage"), param.getIntValue("pageSize"));
    }

    /** the file query: the invoices of the task, page currentPage of pageSize, each with the URL of its PDF file here */
    static Object files(CloudServer.Request request) {
        JSONObject answer = (JSONObject) download(request);
        if (answer.get("data") instanceof JSONArray) {
            JSONArray files = new JSONArray();
            for (Object row : answer.getJSONArray("data")) {
                JSONObject invoice = (JSONObject) row;
                JSONObject file = new JSONObject();
                for (String key : new String[]{"invoiceType", "invoiceCode", "invoiceNo", "invoiceDate"}) {
                    file.put(key, invoice.get(key));
                }
                file.put("fileType", "pdf");
                file.put("downloadUrl", CloudServer.baseUrl + "/m3/fpdk/invoiceFile?invoiceCode=" + invoice.getString("invoiceCode")
                        + "&invoiceNo=" + invoice.getString("invoiceNo") + "&access_token=" + request.query.get("access_token"));
                files.add(file);
            }
            answer.put("data", files);
        }
        return answer;
    }

    /** the PDF file of an invoice (invoiceCode, invoiceNo), made from its data, or 404 */
    static Object invoiceFile(CloudServer.Request request) {
        JSONObject invoice = TaxData.find(request.query.get("invoiceCode"), String.valueOf(request.query.get("invoiceNo")));
        if (invoice == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file only lists these fields as plain paragraphs, unlike the cloud, which serves the
        // invoice's own PDF.
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (String key : new String[]{"invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "invoiceAmount", "totalTaxAmount", "totalAmount", "checkCode"}) {
            document.add(new Paragraph(key + ": " + invoice.getString(key)));
        }
        document.close();
        return out.toByteArray();
    }

    /** msg_shuipan: the invoices of searchOpt (dataType, invoiceType, startTime, endTime), page pageNo of pageSize */
    static Object search(CloudServer.Request request) {
        JSONObject param = request.json();
        JSONObject asked = param.getJSONObject("searchOpt");
        if (asked == null) {
            return CloudServer.result("2002", "参数错误");
        }
        asked.put("taxNo", param.getString("taxNo"));
        return page(TaxData.select(asked), asked.getIntValue("pageNo"), asked.getIntValue("pageSize"));
    }

    /** e-tax client login (through the push): the login name must be the tax number's fully digital account */
    static Object login(CloudServer.Request request) {
        JSONObject param = request.json();
        // Any non-empty password passes here when userName equals account, unlike the e-tax login,
        // which checks the password with the tax authority.
        if (StringUtils.isEmpty(param.getString("passWord")) || !StringUtils.equals(param.getString("userName"), param.getString("account"))) {
            return CloudServer.result("99712", "登录失败");
        }
        return ok(null);
    }

    /**
     * What an apply asked, as taxNo, dataType, invoiceType and startTime/endTime (yyyy-MM-dd) or
     * startTaxPeriod/endTaxPeriod (yyyyMM); null when the tax number, data type (1 in, 2 out) or range is wrong.
     */
    private static JSONObject asked(JSONObject param, String dataKey, String typeKey, String startKey, String endKey) {
        String dataType = param.getString(dataKey);
        String start = StringUtils.defaultString(param.getString(startKey));
        String end = StringUtils.defaultString(param.getString(endKey));
        if (StringUtils.isEmpty(param.getString("taxNo")) || !"1".equals(dataType) && !"2".equals(dataType)
                || start.length() != end.length() || start.length() != 10 && start.length() != 6 || start.compareTo(end) > 0) {
            return null;
        }
        boolean days = start.length() == 10;
        JSONObject asked = new JSONObject();
        asked.put("taxNo", param.getString("taxNo"));
        asked.put("dataType", dataType);
        asked.put("invoiceType", param.getString(typeKey));
        asked.put(days ? "startTime" : "startTaxPeriod", start);
        asked.put(days ? "endTime" : "endTaxPeriod", end);
        return asked;
    }

    private static boolean isPilot(String taxNo) {
        return TaxData.INVOICES.stream().map(JSONObject.class::cast).anyMatch(invoice -> invoice.getString("salerTaxNo").equals(taxNo)
                && ("26".equals(invoice.getString("invoiceType")) || "27".equals(invoice.getString("invoiceType"))));
    }

    private static JSONObject page(List<JSONObject> rows, int pageNo, int pageSize) {
        int size = pageSize > 0 ? pageSize : 500;
        int from = Math.min((Math.max(pageNo, 1) - 1) * size, rows.size());
        JSONObject answer = ok(new JSONArray(rows.subList(from, Math.min(from + size, rows.size())).stream()
                .map(Object.class::cast).collect(Collectors.toList())));
        answer.put("totalElement", rows.size());
        answer.put("totalPage", (rows.size() + size - 1) / size);
        return answer;
    }

    private static String key(String taxNo, JSONObject invoice) {
        return taxNo + "|" + invoice.getString("invoiceCode") + "|" + invoice.getString("invoiceNo");
    }

    private static JSONObject ok(Object data) {
        JSONObject answer = CloudServer.result("0000", "成功");
        answer.put("data", data);
        return answer;
    }
}

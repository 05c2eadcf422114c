// Stand-in for the other application's invoice collection service on the direct tax channel: batch download applies give task numbers, their feedback and the day's increments come in gzip packages.
package stubs.bdm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import stubs.cloud.CloudServer;
import stubs.cloud.TaxData;

public class InvoiceCollectionService {

    /** invoices per package */
    static final int PACKAGE_SIZE = 100;
    /** the cloud's invoice type -> the channel's (fplx); customs slips (21) have their own api types */
    private static final Map<String, String> LQ_TYPES = new HashMap<>();
    /** the channel's invoice fields from the cloud's */
    private static final String[][] FIELDS = {{"invoiceCode", "fpdm"}, {"invoiceNo", "fphm"}, {"invoiceDate", "kprq"},
            {"buyerTaxNo", "gmfnsrsbh"}, {"buyerName", "gmfmc"}, {"salerTaxNo", "xsfnsrsbh"}, {"salerName", "xsfmc"},
            {"invoiceAmount", "hjje"}, {"totalTaxAmount", "hjse"}, {"totalAmount", "jshj"}, {"checkCode", "jym"}, {"deductionFlag", "gxzt"}};

    static {
        String[] pairs = {"1", "10", "3", "04", "4", "01", "5", "11", "8", "08", "12", "03", "13", "15", "15", "14", "26", "81", "27", "82", "28", "61", "29", "51"};
        for (int i = 0; i < pairs.length; i += 2) {
            LQ_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * PLFPXZSQ (nsrsbh, kprqq, kprqz as yyyyMMdd, fplx, sjlx 1 in / 2 out) gives lsh; PLHGJKSXZSQ (nsrsbh, tfrqq,
     * tfrqz) gives pclsh. The task keeps the request. Their feedback PLFPXZSQFK (lsh) / PLHGJKSXZSQFK (pclsh) gives
     * package packageno of the task's invoices. CXZLXZFPXX (gjrq yyyyMMdd, fplx (empty: any type), sjlx) / CXZLXZHGJKSXX (gjrq) give
     * package packageno of the invoices / customs slips of that day, for days up to 7 days back.
     */
    public JSONObject send(JSONObject param) {
        String apiType = param.getString("api_type");
        if ("PLFPXZSQ".equals(apiType)) {
            String sjlx = param.getString("sjlx");
            return apply(param, days(param.getString("kprqq"), param.getString("kprqz"))
                    && StringUtils.isNotEmpty(param.getString("fplx")) && ("1".equals(sjlx) || "2".equals(sjlx)), "lsh");
        } else if ("PLHGJKSXZSQ".equals(apiType)) {
            return apply(param, days(param.getString("tfrqq"), param.getString("tfrqz")), "pclsh");
        } else if ("PLFPXZSQFK".equals(apiType) || "PLHGJKSXZSQFK".equals(apiType)) {
            boolean customs = "PLHGJKSXZSQFK".equals(apiType);
            JSONObject task = task(param, customs ? "pclsh" : "lsh");
            if (task == null) {
                return CloudServer.result("6002", "批次流水号不存在");
            }
            JSONObject asked = asked(param, customs ? "1" : task.getString("sjlx"), customs ? "21" : task.getString("fplx"),
                    task.getString(customs ? "tfrqq" : "kprqq"), task.getString(customs ? "tfrqz" : "kprqz"));
            return packages(TaxData.select(asked), param.getString("packageno"));
        } else if ("CXZLXZFPXX".equals(apiType) || "CXZLXZHGJKSXX".equals(apiType)) {
            String day = param.getString("gjrq");
            if (!days(day, day) || StringUtils.isEmpty(param.getString("nsrsbh"))) {
                return CloudServer.result("2002", "参数错误");
            }
            if (day.compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 7 * 86400000L))) < 0) {
                return CloudServer.result("6904", "申请时间距离今天大于7天");
            }
            boolean customs = "CXZLXZHGJKSXX".equals(apiType);
            JSONObject asked = asked(param, customs ? "1" : param.getString("sjlx"), customs ? "21" : param.getString("fplx"), day, day);
            List<JSONObject> invoices = TaxData.select(asked);
            invoices.removeIf(invoice -> customs != "21".equals(invoice.getString("invoiceType")));
            return packages(invoices, param.getString("packageno"));
        }
        return CloudServer.result("0005", "不支持的接口类型:" + apiType);
    }

    private static boolean days(String begin, String end) {
        return begin != null && end != null && begin.matches("\\d{8}") && end.matches("\\d{8}") && begin.compareTo(end) <= 0;
    }

    /** A task for a valid request of a tax number, its number under taskKey; else a parameter error. */
    static JSONObject apply(JSONObject param, boolean valid, String taskKey) {
        if (!valid || StringUtils.isEmpty(param.getString("nsrsbh"))) {
            return CloudServer.result("2002", "参数错误");
        }
        JSONObject answer = CloudServer.result("0000", "成功");
        JSONObject data = new JSONObject();
        data.put(taskKey, TaxData.newTask((JSONObject) param.clone()));
        answer.put("data", data);
        return answer;
    }

    /** The task of the tax number under taskKey that the api type's apply (its name without FK) created, or null. */
    static JSONObject task(JSONObject param, String taskKey) {
        JSONObject task = TaxData.TASKS.get(String.valueOf(param.getString(taskKey)));
        return task != null && param.getString("api_type").replace("FK", "").equals(task.getString("api_type"))
                && StringUtils.equals(task.getString("nsrsbh"), param.getString("nsrsbh")) ? task : null;
    }

    /** What to select for the tax number: sjlx, the channel's fplx (or the cloud's type), days yyyyMMdd. */
    static JSONObject asked(JSONObject param, String sjlx, String fplx, String begin, String end) {
        JSONObject asked = new JSONObject();
        asked.put("taxNo", param.getString("nsrsbh"));
        asked.put("dataType", sjlx);
        asked.put("invoiceType", LQ_TYPES.entrySet().stream().filter(e -> e.getValue().equals(fplx)).map(Map.Entry::getKey)
                .findFirst().orElse(fplx));
        asked.put("startTime", begin.substring(0, 4) + "-" + begin.substring(4, 6) + "-" + begin.substring(6));
        asked.put("endTime", end.substring(0, 4) + "-" + end.substring(4, 6) + "-" + end.substring(6));
        return asked;
    }

    /**
     * Package packageno (empty: 1) of the invoices in the channel's fields: cljg 1 (2 when there are none), packagecount,
     * sjl = Base64 of gzip of the JSON array (empty when the package is).
     */
    static JSONObject packages(List<JSONObject> invoices, String packageno) {
        int from = Math.min((Math.max(NumberUtils.toInt(packageno, 1), 1) - 1) * PACKAGE_SIZE, invoices.size());
        List<JSONObject> rows = invoices.subList(from, Math.min(from + PACKAGE_SIZE, invoices.size())).stream().map(invoice -> {
            JSONObject row = new JSONObject();
            for (String[] field : FIELDS) {
                row.put(field[1], invoice.get(field[0]));
            }
            row.put("fplx", "21".equals(invoice.getString("invoiceType")) ? "" : LQ_TYPES.get(invoice.getString("invoiceType")));
            row.put("fpztbz", "0".equals(invoice.getString("invoiceStatus")) ? "1" : "2");
            return row;
        }).collect(Collectors.toList());
        JSONObject data = new JSONObject();
        data.put("cljg", invoices.isEmpty() ? "2" : "1");
        data.put("packagecount", (invoices.size() + PACKAGE_SIZE - 1) / PACKAGE_SIZE);
        data.put("sjl", rows.isEmpty() ? "" : gzipBase64(JSON.toJSONString(rows)));
        JSONObject answer = CloudServer.result("0000", "成功");
        answer.put("data", data);
        return answer;
    }

    private static String gzipBase64(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}

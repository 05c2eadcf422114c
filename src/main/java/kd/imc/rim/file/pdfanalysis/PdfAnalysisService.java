/*
 * Extracts text from an invoice PDF with PDFBox and reads invoice fields out of it with regular
 * expressions. analysis loads or receives a document, read decides the invoice type from the title
 * and fills a VatInvoice through find, and result wraps type, text and invoice into JSON. In
 * multi-page mode each page is read on its own, and only pages that yield an invoice are kept.
 * fixInvoiceInfo is a separate normalisation step for invoice JSON.
 */
package kd.imc.rim.file.pdfanalysis;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.pdfanalysis.utils.analysis.digital.VatInvoice;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * 发票 pdf 解析：按文字读出票面信息。结果 type 为 1 增值税电子发票、2 全电发票（识别不出时没有），text 为文字，
 * invoice 为 VatInvoice（多页时按页拆成 List，没有识别出时为 null）
 */
public class PdfAnalysisService {

    private static final Log logger = LogFactory.getLog(PdfAnalysisService.class);

    /**
     * Matches a half- or full-width colon with any surrounding whitespace.
     */
    private static final String COLON = "\\s*[:：]\\s*";
    /**
     * Matches an optional half- or full-width yen sign, then captures a number with an optional
     * minus, thousands commas and decimals.
     */
    private static final String AMOUNT = "\\s*[¥￥]?\\s*(-?[\\d,]+\\.?\\d*)";

    /**
     * The document is not closed here, because the caller owns it; PDFBox IOExceptions are logged
     * and give null.
     */
    public static JSONObject analysis(PDDocument doc) {
        try {
            String text = new PDFTextStripper().getText(doc);
            VatInvoice invoice = read(text);
            return result(invoice == null ? null : invoice.invoiceType, text, invoice);
        } catch (IOException e) {
            logger.error("pdf解析失败", e);
            return null;
        }
    }

    public static JSONObject analysis(byte[] pdf, boolean multiPage) {
        // try-with-resources closes the document loaded here, in single-page mode too.
        try (PDDocument doc = PDDocument.load(pdf)) {
            if (!multiPage) {
                return analysis(doc);
            }
            List<VatInvoice> invoices = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            PDFTextStripper stripper = new PDFTextStripper();
            // Pages are 1-based, and setting start and end to the same page extracts one page at a
            // time.
            for (int page = 1; page <= doc.getNumberOfPages(); page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String pageText = stripper.getText(doc);
                text.append(pageText);
                VatInvoice invoice = read(pageText);
                if (invoice != null) {
                    invoices.add(invoice);
                }
            }
            // The type comes from the first recognised page, while the text covers all pages,
            // including those without an invoice.
            return result(invoices.isEmpty() ? null : invoices.get(0).invoiceType, text.toString(),
                invoices.isEmpty() ? null : invoices);
        } catch (IOException e) {
            logger.error("pdf解析失败", e);
            return null;
        }
    }

    /**
     * 规整票面信息：日期为 yyyy-MM-dd，金额去掉符号和千分位，校验码去空格，没有价税合计时由金额加税额得出
     */
    public static JSONObject fixInvoiceInfo(JSONObject invoice) {
        String date = invoice.getString("invoiceDate");
        if (date != null) {
            // Example: "YYYY年3月5日" becomes "YYYY-03-05"; a value without three numeric groups is
            // left as it is.
            Matcher m = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})").matcher(date);
            if (m.find()) {
                invoice.put("invoiceDate", String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3))));
            }
        }
        for (String key : new String[]{"invoiceAmount", "totalTaxAmount", "totalAmount"}) {
            String amount = invoice.getString(key);
            if (amount != null) {
                // "¥1,234.50" becomes 1234.50; a value left with no digits throws
                // NumberFormatException.
                invoice.put(key, new BigDecimal(amount.replaceAll("[^\\d.-]", "")));
            }
        }
        // Runs after the amounts are converted, so the sum adds BigDecimal values.
        if (invoice.get("totalAmount") == null && invoice.get("invoiceAmount") != null
            && invoice.get("totalTaxAmount") != null) {
            invoice.put("totalAmount", invoice.getBigDecimal("invoiceAmount").add(invoice.getBigDecimal("totalTaxAmount")));
        }
        if (invoice.getString("checkCode") != null) {
            // A code written as four groups of five digits becomes one 20-digit string.
            invoice.put("checkCode", invoice.getString("checkCode").replaceAll("\\s", ""));
        }
        return invoice;
    }

    private static JSONObject result(String awsType, String text, Object invoice) {
        JSONObject result = new JSONObject();
        if (awsType != null) {
            // Types 26 and 27 map to "2" and every other recognised type to "1"; with no type the
            // key is omitted.
            result.put("type", "26".equals(awsType) || "27".equals(awsType) ? "2" : "1");
        }
        result.put("text", text);
        result.put("invoice", invoice);
        return result;
    }

    /**
     * 按标题定类型，要有发票号码；购买方在前、销售方在后
     */
    private static VatInvoice read(String text) {
        String type = null;
        // The 26 and 27 titles are checked first, and the older titles only when these do not
        // match; a regular e-invoice that mentions 通行费 becomes 15.
        if (text.matches("(?s).*电子发票[(（]增值税专用发票[)）].*")) {
            type = "26";
        } else if (text.matches("(?s).*电子发票[(（]普通发票[)）].*")) {
            type = "27";
        } else if (text.contains("增值税电子专用发票")) {
            type = "8";
        } else if (text.contains("增值税电子普通发票")) {
            type = text.contains("通行费") ? "15" : "1";
        }
        VatInvoice invoice = new VatInvoice();
        invoice.invoiceNo = find(text, "发票号码" + COLON + "(\\d{8,20})", 0, 1);
        // Without both a known title and an invoice number, the page yields null.
        if (type == null || invoice.invoiceNo == null) {
            return null;
        }
        invoice.invoiceType = type;
        invoice.invoiceCode = find(text, "发票代码" + COLON + "(\\d{10,12})", 0, 1);
        invoice.invoiceDate = find(text, "开票日期" + COLON + "(\\d{4}\\s*年\\s*\\d{1,2}\\s*月\\s*\\d{1,2}\\s*日|\\d{4}-\\d{2}-\\d{2})", 0, 1);
        invoice.checkCode = find(text, "校\\s*验\\s*码" + COLON + "((?:\\d{5}\\s*){4})", 0, 1);
        // The first name label is taken as the buyer and the second as the seller, following the
        // layout order.
        invoice.buyerName = find(text, "名\\s*称" + COLON + "(\\S+)", 0, 1);
        invoice.salerName = find(text, "名\\s*称" + COLON + "(\\S+)", 1, 1);
        // 个人购买方的税号为空：按标签数，值只取同一行的
        invoice.buyerTaxNo = find(text, "纳税人识别号\\s*[:：][ \\t]*([0-9A-Z]{15,20})?", 0, 1);
        invoice.salerTaxNo = find(text, "纳税人识别号\\s*[:：][ \\t]*([0-9A-Z]{15,20})?", 1, 1);
        // The first 合计 match carries two amounts: group 1 goes to invoiceAmount and group 2 to
        // totalTaxAmount.
        invoice.invoiceAmount = find(text, "合\\s*计" + AMOUNT + AMOUNT, 0, 1);
        invoice.totalTaxAmount = find(text, "合\\s*计" + AMOUNT + AMOUNT, 0, 2);
        // The total is the amount after the (小写) label, with either bracket width.
        invoice.totalAmount = find(text, "[(（]\\s*小写\\s*[)）]" + AMOUNT, 0, 1);
        return invoice;
    }

    /**
     * 第 index 个（从 0 起）匹配的第 group 组，没有时为 null
     */
    private static String find(String text, String regex, int index, int group) {
        // The pattern is compiled again on every call.
        Matcher m = Pattern.compile(regex).matcher(text);
        for (int i = 0; m.find(); i++) {
            if (i == index) {
                // An optional group that took no part in the match yields null.
                return m.group(group) == null ? null : m.group(group).trim();
            }
        }
        return null;
    }
}

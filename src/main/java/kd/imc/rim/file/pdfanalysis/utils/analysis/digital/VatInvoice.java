/*
 * A plain holder for invoice face values read from PDF text, each kept as a public String with no
 * parsing or checking, so callers must convert and validate amounts, dates and tax numbers
 * themselves.
 */
package kd.imc.rim.file.pdfanalysis.utils.analysis.digital;

/**
 * 从发票 pdf 文字中读出的票面信息（原样文字，由 PdfAnalysisService.fixInvoiceInfo 规整）
 */
public class VatInvoice {

    /**
     * 发票云发票类型
     */
    public String invoiceType;
    public String invoiceCode;
    public String invoiceNo;
    public String invoiceDate;
    public String checkCode;
    public String buyerName;
    public String buyerTaxNo;
    public String salerName;
    public String salerTaxNo;
    /**
     * 合计金额（不含税）
     */
    public String invoiceAmount;
    public String totalTaxAmount;
    /**
     * 价税合计
     */
    public String totalAmount;
}

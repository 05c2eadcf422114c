/*
 * Tests the invoice reader end to end by building PDFs in memory, uploading them to the attachment
 * file service and reading them back. Single invoice pages must yield the invoice's type, number,
 * date, tax numbers and amounts. Multi-page invoices must give one object per page. Non-invoice
 * pages are split into JPEG sub-files, and a page limit saved in parameter configuration must make
 * extraction fail. A request context is made current before any test runs.
 */
package kd.imc.rim.common.utils.itextpdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FormFileEntity;

public class ItextPdfUtilsTest {

    /** A PDF with one page per text (Chinese in the non-embedded STSong-Light font). */
    public static byte[] pdf(String... pages) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A5 rotated gives a landscape page.
        Document doc = new Document(PageSize.A5.rotate());
        PdfWriter.getInstance(doc, out);
        doc.open();
        Font font = new Font(BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED), 10);
        for (String page : pages) {
            // newPage does nothing on a still-empty page, so N texts give exactly N pages with no
            // leading blank one.
            doc.newPage();
            doc.add(new Paragraph(page, font));
        }
        // close must run before toByteArray, because closing writes the end of the PDF.
        doc.close();
        return out.toByteArray();
    }

    /** The text of a fully digital ordinary invoice. */
    public static String invoice(String no, String amount, String tax, String total) {
        // The amounts and number vary per call, while the capitalised total text is fixed. Tests
        // that remove a tax number edit the returned string.
        return "电子发票（普通发票）\n发票号码：" + no + "\n开票日期：2024年04月10日\n"
                + "购买方 名称：九号购方有限公司 统一社会信用代码/纳税人识别号：91440300MA5T4B009X\n"
                + "销售方 名称：九号销方有限公司 统一社会信用代码/纳税人识别号：91440300MA5T4S009Y\n"
                + "合 计 ¥" + amount + " ¥" + tax + "\n价税合计（大写）贰佰壹拾贰圆整 （小写）¥" + total;
    }

    /**
     * Returns the stored file's URL, which extractpdf takes as its source.
     */
    private static String upload(String path, byte[] data) throws IOException {
        return FileServiceFactory.getAttachmentFileService().upload(path, data);
    }

    @BeforeAll
    static void setUp() {
        // copyAndSet binds a copy to the calling thread's ThreadLocal, so it holds for tests run
        // on that thread.
        RequestContext.copyAndSet(new RequestContext("1", 90901L, "t", "http://127.0.0.1/"));
    }

    @Test
    void onePageInvoiceGivesItsTypeAndFields() throws IOException {
        String url = upload("t9/pdf/one.pdf", pdf(invoice("24442000000090000001", "200.00", "12.00", "212.00")));
        FormFileEntity entity = ItextPdfUtils.extractpdf(url, "one.pdf");
        assertTrue(entity.getSuccess());
        assertEquals("pdf", entity.getFileType());
        assertFalse(entity.getSignatureFlag());
        JSONObject invoice = entity.getInvoiceInfo();
        assertEquals(11L, invoice.getLongValue("invoiceType"));
        assertEquals("24442000000090000001", invoice.getString("invoiceNo"));
        assertEquals("2024-04-10", invoice.getString("invoiceDate"));
        assertEquals("91440300MA5T4S009Y", invoice.getString("salerTaxNo"));
        // BigDecimal equality includes scale, so the expected value must be written 212.00, not
        // 212.
        assertEquals(new BigDecimal("212.00"), invoice.getBigDecimal("totalAmount"));

        // a person as buyer has no tax number: the seller's stays the seller's
        JSONObject person = ItextPdfUtils.analysis(pdf(invoice("24442000000090000004", "200.00", "12.00", "212.00")
                .replace("91440300MA5T4B009X", "")), false);
        // With the buyer's number removed, only one tax number is left, and it must be reported as
        // the seller's, not shifted to the buyer.
        assertEquals(null, person.getString("buyerTaxNo"));
        assertEquals("91440300MA5T4S009Y", person.getString("salerTaxNo"));
    }

    @Test
    void severalPagesAreReadPageByPageOrSplitIntoImages() throws IOException {
        JSONObject two = ItextPdfUtils.analysis(pdf(invoice("24442000000090000002", "100.00", "6.00", "106.00"),
                invoice("24442000000090000003", "1,000.00", "60.00", "1,060.00")), true);
        // Two invoice pages give type "2"; text holds the text of every page and invoice holds one
        // object per page in page order.
        assertEquals("2", two.getString("type"));
        assertTrue(two.getString("text").contains("24442000000090000003"));
        JSONArray invoices = two.getJSONArray("invoice");
        assertEquals(2, invoices.size());
        assertEquals(11L, invoices.getJSONObject(1).getLongValue("invoiceType"));
        // The page amount 1,000.00 has its grouping comma dropped and reads as 1000.00, scale 2.
        assertEquals(new BigDecimal("1000.00"), invoices.getJSONObject(1).getBigDecimal("invoiceAmount"));

        // pages that are no invoice are split into images, up to the configured page count
        String url = upload("t9/pdf/plain.pdf", pdf("第一页 普通文件", "第二页 其他内容"));
        DynamicObject maxPage = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        maxPage.set("config_type", "rim_fpzs");
        maxPage.set("config_key", "maxpdfpage");
        maxPage.set("config_value", "1");
        // A saved maxpdfpage of 1 caps extraction at one page for this file of two.
        SaveServiceHelper.save(new DynamicObject[]{maxPage});
        try {
            // Two pages over the limit of 1 must throw MsgException with error code 0300 rather
            // than return a failed entity.
            assertEquals("0300", assertThrows(MsgException.class, () -> ItextPdfUtils.extractpdf(url, "plain.pdf")).getErrorCode());
        } finally {
            // The row is deleted by the id assigned on save, in finally, so the extraction below
            // and later tests run without the limit even if the assertion fails.
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", maxPage.getLong("id")).toArray());
        }
        FormFileEntity split = ItextPdfUtils.extractpdf(url, "plain.pdf");
        assertTrue(split.getSuccess());
        // Extracted text carries surrounding whitespace, hence trim.
        assertEquals("第二页 其他内容", split.getSecondPageText().trim());
        assertEquals(2, split.getSubFiles().size());
        // Sub-files are named after the source file; the second one, at index 1, is plain_1.jpg.
        assertEquals("plain_1.jpg", split.getSubFiles().get(1).getFileName());
        // ImageIO.read returns null for data it cannot decode, so this checks the stored sub-file
        // is a real image.
        assertNotNull(ImageIO.read(FileServiceFactory.getAttachmentFileService().getInputStream(split.getSubFiles().get(1).getFileUrl())));

        // a file that is no PDF fails
        assertFalse(ItextPdfUtils.extractpdf(upload("t9/pdf/text.pdf", "not a pdf".getBytes()), "text.pdf").getSuccess());
    }
}

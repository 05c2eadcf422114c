/*
 * Runs the FileHandleService handlers against a stub cloud server and operations platform. setUp
 * starts the server and registers an app, then saves bdm_ismc_config rows whose url points at the
 * server. It also builds a PDF and an OFD and writes them, along with a text file, under the
 * platform's "t9" directory. Each test queues a row into rim_invoice_file_aws with insert, runs
 * doBusiness, and sometimes success. It then checks the rim_invoice_file row, the stored files and
 * the queue row's down_type or status. The server url and the PDF bytes are static and shared by
 * all tests, and tearDown deletes every config row of that type.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.element.Paragraph;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.itextpdf.ItextPdfUtilsTest;
import stubs.cloud.CloudServer;
import stubs.cloud.OperationPlatform;

class FileHandleServiceTest {

    /**
     * Holds key/value pairs. The url value is null until setUp fills index 1 with the started
     * server's address, and each key is saved with the prefix "bdm_ismc_config_".
     */
    private static final String[] CONFIG = {"url", null, "appid", "t9-app", "appsecuret", "t9-secret", "accountid", "t9-account",
            "user", "t9-user"};
    private static String url;
    private static byte[] pdf;

    @BeforeAll
    static void setUp() throws IOException {
        RequestContext.copyAndSet(new RequestContext("1", 90902L, "t", "http://127.0.0.1/"));
        url = CloudServer.start();
        OperationPlatform.addApp("t9-app", "t9-secret");
        // This must happen before the save loop, or the url config row would be saved with a null
        // value.
        CONFIG[1] = url;
        for (int i = 0; i < CONFIG.length; i += 2) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
            row.set("config_type", "bdm_ismc_config");
            row.set("config_key", "bdm_ismc_config_" + CONFIG[i]);
            row.set("config_value", CONFIG[i + 1]);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        // The same PDF bytes become the uploaded "t9/a.pdf" and the platform's e.pdf, and the
        // download test compares them byte for byte.
        pdf = ItextPdfUtilsTest.pdf(ItextPdfUtilsTest.invoice("24442000000090000009", "200.00", "12.00", "212.00"));
        ByteArrayOutputStream ofd = new ByteArrayOutputStream();
        // Closing the OFD document in try-with-resources writes its bytes into the stream before
        // they are copied to disk.
        try (OFDDoc doc = new OFDDoc(ofd)) {
            doc.add(new Paragraph("电子发票（普通发票） 发票号码：24442000000090000010", 5d));
        }
        // Files here exist only on the platform and are queued as "/t9/<name>". Only a.pdf is also
        // put in the attachment store, by the first test.
        Path platform = Files.createDirectories(OperationPlatform.getRoot().resolve("t9"));
        Files.write(platform.resolve("b.ofd"), ofd.toByteArray());
        Files.write(platform.resolve("e.pdf"), pdf);
        Files.write(platform.resolve("c.txt"), "text".getBytes());
    }

    @AfterAll
    static void tearDown() {
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("config_type", "=", "bdm_ismc_config").toArray());
    }

    /**
     * Puts keyValues pairs into the JSON passed to insert, then loads the queued row back using
     * the serial number as its key.
     */
    private static DynamicObject queue(FileHandleService service, String serialNo, String... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put(keyValues[i], keyValues[i + 1]);
        }
        service.insert(serialNo, json);
        return BusinessDataServiceHelper.loadSingle(serialNo, "rim_invoice_file_aws");
    }

    /**
     * Gives null when no file row exists for the serial number, which the unknown-type case relies
     * on.
     */
    private static DynamicObject file(String serialNo) {
        return QueryServiceHelper.queryOne("rim_invoice_file", "original_type,original_state,pdf_url,ofd_url,snapshot_url",
                new QFilter("serial_no", "=", serialNo).toArray());
    }

    private static InputStream read(String path) throws IOException {
        return FileServiceFactory.getAttachmentFileService().getInputStream(path);
    }

    @Test
    void pdfAndOfdFilesGetTheirSnapshot() throws IOException {
        // The queued row records the handler's down type, which stays DOWN_TYPE_IMG2 even after
        // success.
        FileHandleService img = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_IMG2);
        FileServiceFactory.getAttachmentFileService().upload("t9/a.pdf", pdf);
        DynamicObject row = queue(img, "T9A", "fileUrl", "t9/a.pdf", "invoiceType", "27");
        assertEquals(FileHandleService.DOWN_TYPE_IMG2, row.getString("down_type"));
        // a.pdf is already in the attachment store, so the file row keeps "t9/a.pdf" as pdf_url,
        // gets original_type "1" and gets a readable snapshot image.
        assertTrue(img.doBusiness(row));
        DynamicObject a = file("T9A");
        assertEquals("1", a.getString("original_type"));
        assertEquals("t9/a.pdf", a.getString("pdf_url"));
        assertNotNull(ImageIO.read(read(a.getString("snapshot_url"))));
        img.success(row);
        assertEquals(FileHandleService.DOWN_TYPE_IMG2, BusinessDataServiceHelper.loadSingle("T9A", "rim_invoice_file_aws").getString("down_type"));

        // the OFD lives only on the operations platform: logged in, downloaded, drawn and made a one-page PDF
        assertTrue(img.doBusiness(queue(img, "T9B", "fileUrl", "/t9/b.ofd")));
        DynamicObject b = file("T9B");
        // An OFD source gives original_type "4", and the stored ofd_url keeps an ofd extension.
        assertEquals("4", b.getString("original_type"));
        assertEquals("ofd", FileUtils.getFileType(b.getString("ofd_url")));
        BufferedImage snapshot = ImageIO.read(read(b.getString("snapshot_url")));
        int width = snapshot.getWidth();
        // Walks every pixel with x = i % width and y = i / width (width 100, i = 250 gives pixel
        // (50, 2)). The low byte of getRGB is blue, so a value under 128 means a dark pixel and
        // proves the text was drawn, not left blank.
        assertTrue(IntStream.range(0, width * snapshot.getHeight()).anyMatch(i -> (snapshot.getRGB(i % width, i / width) & 0xff) < 128));
        try (PDDocument doc = PDDocument.load(read(b.getString("pdf_url")))) {
            assertEquals(1, doc.getNumberOfPages());
        }
    }

    @Test
    void failedLoginAndFilesThatCannotBeShown() {
        // The concrete class is built directly because login and downIsmcFile are called on it.
        FileHandleDownAndCreateImgService img = new FileHandleDownAndCreateImgService();
        // A wrong secret throws MsgException, but an empty user gives a null token and no
        // exception.
        assertThrows(MsgException.class, () -> img.login(url, "t9-app", "wrong", "t9-account", "t9-user", "UserName"));
        assertNull(img.login(url, "t9-app", "t9-secret", "t9-account", "", "UserName"));

        // a file of an unknown type gets no snapshot and no file row
        assertFalse(img.doBusiness(queue(img, "T9C", "fileUrl", "/t9/c.txt")));
        assertNull(file("T9C"));

        // a file found nowhere is passed over, and success queues the invoice for a generated file
        DynamicObject row = queue(img, "T9D", "fileUrl", "/t9/none.pdf", "invoiceType", "27");
        // downIsmcFile returns null for a missing file, yet doBusiness still reports true for that
        // row.
        assertNull(img.downIsmcFile("/t9/none.pdf"));
        assertTrue(img.doBusiness(row));
        img.success(row);
        row = BusinessDataServiceHelper.loadSingle("T9D", "rim_invoice_file_aws");
        // success moves this row to DOWN_TYPE_GEN and keeps the invoice type "27" in
        // attachment_name.
        assertEquals(FileHandleService.DOWN_TYPE_GEN, row.getString("down_type"));
        assertEquals("27", row.getString("attachment_name"));
    }

    @Test
    void downloadedFileIsSavedAgainstTheInvoice() throws IOException {
        // A real token from the stub platform is needed to build the encrypted kdcloudUrl below.
        String token = new FileHandleDownAndCreateImgService().login(url, "t9-app", "t9-secret", "t9-account", "t9-user", "UserName");
        String downloadUrl = url + "/attachment/download.do?path=t9/e.pdf";
        FileHandleService down = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_DOWN);
        // snapshotUrl and originalState from the queued JSON are copied into the file row
        // unchanged.
        DynamicObject row = queue(down, "T9E", "kdcloudUrl", FileHandleDownAndCreateImgService.encryptAcessToken(downloadUrl, token),
                "snapshotUrl", "t9/a.jpg", "originalState", "1");
        assertEquals(FileHandleService.DOWN_TYPE_DOWN, row.getString("down_type"));
        assertTrue(down.doBusiness(row));
        DynamicObject e = file("T9E");
        assertEquals("1", e.getString("original_state"));
        assertEquals("t9/a.jpg", e.getString("snapshot_url"));
        try (InputStream in = read(e.getString("pdf_url"))) {
            assertArrayEquals(pdf, FileUtils.getByte(in));
        }
        down.success(row);
        // For a download row, success sets status to "1".
        assertEquals("1", BusinessDataServiceHelper.loadSingle("T9E", "rim_invoice_file_aws").getString("status"));

        // without the platform's token nothing is downloaded
        assertFalse(down.doBusiness(queue(down, "T9F", "downloadUrl", downloadUrl)));
    }
}

package kd.imc.rim.file.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.ofdrw.converter.ConvertHelper;
import org.ofdrw.converter.ImageMaker;
import org.ofdrw.reader.OFDReader;

/**
 * 文件转换：pdf、ofd 转图片，ofd 转 pdf，结果上传到文件服务
 */
public class FileConvertUtils {

    /**
     * 快照分辨率
     */
    private static final float DPI = 100f;

    private static final double PX_PER_MM = DPI / 25.4;

    /**
     * pdf 第一页转 jpg，上传到 targetPath，返回路径
     */
    public static String pdf2imageAndUpload(byte[] pdf, String fileName, String targetPath) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, DPI, ImageType.RGB);
            return FileServiceFactory.getAttachmentFileService().upload(targetPath, toJpg(image));
        }
    }

    /**
     * ofd 第 page 页（从 0 起）转 jpg，上传到 targetPath，返回路径
     */
    public static String ofd2image(byte[] ofd, int page, String fileName, String targetPath) throws IOException {
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofd))) {
            BufferedImage image = new ImageMaker(reader, PX_PER_MM).makePage(page);
            return FileServiceFactory.getAttachmentFileService().upload(targetPath, toJpg(image));
        }
    }

    /**
     * ofd 转 pdf，上传到 targetPath，返回路径
     */
    public static String ofd2pdf(byte[] ofd, String fileName, String targetPath) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ConvertHelper.toPdf(new ByteArrayInputStream(ofd), out);
            return FileServiceFactory.getAttachmentFileService().upload(targetPath, out.toByteArray());
        }
    }

    public static String getSHA256(byte[] data) {
        return DigestUtils.sha256Hex(data);
    }

    /**
     * 上传到 rim/日期/随机名.扩展名，返回路径
     */
    public static String upload(byte[] data, String extension) throws IOException {
        String path = "rim/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + '/'
            + UUID.randomUUID().toString().replace("-", "") + (extension == null || extension.isEmpty() ? "" : '.' + extension);
        return FileServiceFactory.getAttachmentFileService().upload(path, data);
    }

    private static byte[] toJpg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}

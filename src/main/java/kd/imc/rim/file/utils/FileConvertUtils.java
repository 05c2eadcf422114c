/*
 * Rasterises PDF and OFD pages to JPEG, rebuilds an OFD as an image-only PDF, and uploads each
 * result through the attachment file service, returning the stored path. PDF pages are rendered by
 * PDFBox. OFD pages go through render, which prepares a white canvas scaled from millimetres to
 * pixels and hands each layer's blocks to draw. draw recurses into nested blocks and passes text,
 * path and image objects to their own drawers. Each graphic unit draws on its own Graphics2D copy,
 * so one object's offset, transform, colour and stroke never reach the next. ofd2pdf calls render
 * once per page and sizes each PDF page in points from the OFD size in millimetres.
 */
package kd.imc.rim.file.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.fileservice.FileServiceFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.ofdrw.core.basicStructure.pageObj.layer.CT_Layer;
import org.ofdrw.core.basicStructure.pageObj.layer.PageBlockType;
import org.ofdrw.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.ofdrw.core.basicStructure.pageObj.layer.block.ImageObject;
import org.ofdrw.core.basicStructure.pageObj.layer.block.PathObject;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicType.ST_Array;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.graph.pathObj.AbbreviatedData;
import org.ofdrw.core.graph.pathObj.OptVal;
import org.ofdrw.core.pageDescription.CT_GraphicUnit;
import org.ofdrw.core.pageDescription.color.color.CT_Color;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.core.text.font.CT_Font;
import org.ofdrw.reader.DeltaTool;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.PageInfo;
import org.ofdrw.reader.ResourceManage;

/**
 * 文件转换：pdf、ofd 转图片，ofd 转 pdf，结果上传到文件服务
 */
public class FileConvertUtils {

    /**
     * 快照分辨率
     */
    private static final float DPI = 100f;

    /**
     * Pixels per millimetre at the snapshot DPI: 100 / 25.4 ≈ 3.937, so a 210 mm wide page becomes
     * ceil(826.77) = 827 px.
     */
    private static final double PX_PER_MM = DPI / 25.4;

    /**
     * pdf 第一页转 jpg，上传到 targetPath，返回路径
     */
    public static String pdf2imageAndUpload(byte[] pdf, String fileName, String targetPath) throws IOException {
        // The whole byte array is parsed, and try-with-resources closes the document even when
        // rendering or the upload throws.
        try (PDDocument document = PDDocument.load(pdf)) {
            // Only page index 0 is rendered, so a multi-page PDF yields a snapshot of its first
            // page alone. RGB leaves out alpha, which keeps the image writable as JPEG.
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, DPI, ImageType.RGB);
            return FileServiceFactory.getAttachmentFileService().upload(targetPath, toJpg(image));
        }
    }

    /**
     * ofd 第 page 页（从 0 起）转 jpg，上传到 targetPath，返回路径
     */
    public static String ofd2image(byte[] ofd, int page, String fileName, String targetPath) throws IOException {
        // The page index goes straight into a List.get, so an index outside the page count throws
        // IndexOutOfBoundsException.
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofd))) {
            return FileServiceFactory.getAttachmentFileService().upload(targetPath, toJpg(render(reader, page)));
        }
    }

    /**
     * ofd 转 pdf：每页画成图片放入同样大小的 pdf 页，上传到 targetPath，返回路径
     */
    public static String ofd2pdf(byte[] ofd, String fileName, String targetPath) throws IOException {
        // The three resources close in reverse order, after the upload has already received the
        // saved bytes.
        try (OFDReader reader = new OFDReader(new ByteArrayInputStream(ofd));
             PDDocument document = new PDDocument();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < reader.getNumberOfPages(); i++) {
                ST_Box size = reader.getPageList().get(i).getSize();
                // One millimetre is 72 / 25.4 ≈ 2.835 PDF points, so a 210 × 297 mm page becomes
                // about 595.3 × 841.9 pt.
                float mmToPt = 72f / 25.4f;
                PDPage page = new PDPage(new PDRectangle(size.getWidth().floatValue() * mmToPt,
                    size.getHeight().floatValue() * mmToPt));
                document.addPage(page);
                // The content stream must be closed before the next page is added and before save;
                // the inner try-with-resources ensures that.
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // The rendered page is JPEG-compressed and stretched over the full media box,
                    // so each PDF page holds one 100 DPI raster with no selectable text.
                    content.drawImage(JPEGFactory.createFromImage(document, render(reader, i)), 0, 0,
                        page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                }
            }
            document.save(out);
            return FileServiceFactory.getAttachmentFileService().upload(targetPath, out.toByteArray());
        }
    }

    /**
     * Hex-encoded SHA-256 from commons-codec: 64 lowercase hex characters.
     */
    public static String getSHA256(byte[] data) {
        return DigestUtils.sha256Hex(data);
    }

    /**
     * 上传到 rim/日期/随机名.扩展名，返回路径
     */
    public static String upload(byte[] data, String extension) throws IOException {
        // The path is rim/, the day as yyyyMMdd in the JVM default time zone, a slash, then a UUID
        // with its dashes removed (32 hex characters). A null or empty extension adds no trailing
        // dot, and extension pdf gives a name ending in .pdf.
        String path = "rim/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + '/'
            + UUID.randomUUID().toString().replace("-", "") + (extension == null || extension.isEmpty() ? "" : '.' + extension);
        return FileServiceFactory.getAttachmentFileService().upload(path, data);
    }

    private static byte[] toJpg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes with the default JPEG writer at its default quality.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * 画 ofd 的一页：文字、路径、图片（单位毫米）
     */
    private static BufferedImage render(OFDReader reader, int page) throws IOException {
        PageInfo info = reader.getPageList().get(page);
        ST_Box size = info.getSize();
        // Page size in millimetres times PX_PER_MM, rounded up so a partial last column or row of
        // pixels is still included.
        BufferedImage image = new BufferedImage((int) Math.ceil(size.getWidth() * PX_PER_MM),
            (int) Math.ceil(size.getHeight() * PX_PER_MM), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        // A new TYPE_INT_RGB image starts black, so the page is painted white before anything is
        // drawn on it.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // After this scale every drawing coordinate is in millimetres, the OFD unit, and later
        // translate and transform calls stack on top of it.
        g.scale(PX_PER_MM, PX_PER_MM);
        // Layers are drawn in the order getAllLayer returns them, so later layers paint over
        // earlier ones.
        for (CT_Layer layer : info.getAllLayer()) {
            draw(g, reader.getResMgt(), layer.getPageBlocks());
        }
        g.dispose();
        return image;
    }

    /**
     * Walks the blocks in order and recurses into CT_PageBlock containers. Any block that is not a
     * CT_GraphicUnit is skipped.
     */
    private static void draw(Graphics2D g, ResourceManage res, List<PageBlockType> blocks) throws IOException {
        for (PageBlockType block : blocks) {
            if (block instanceof CT_PageBlock) {
                draw(g, res, ((CT_PageBlock) block).getPageBlocks());
                continue;
            }
            if (!(block instanceof CT_GraphicUnit)) {
                continue;
            }
            CT_GraphicUnit<?> unit = (CT_GraphicUnit<?>) block;
            // A copy for each unit keeps its translation, CTM, font, colour and stroke away from
            // its siblings, and disposing the copy leaves g as it was.
            Graphics2D ug = (Graphics2D) g.create();
            // Moves the origin to the top-left corner of the unit's Boundary, so the object's own
            // coordinates are measured from its box.
            ug.translate(unit.getBoundary().getTopLeftX(), unit.getBoundary().getTopLeftY());
            if (unit.getCTM() != null) {
                // The CTM's six values a b c d e f fill AffineTransform(m00, m10, m01, m11, m02,
                // m12) in that order and apply after the boundary offset.
                Double[] m = unit.getCTM().toDouble();
                ug.transform(new AffineTransform(m[0], m[1], m[2], m[3], m[4], m[5]));
            }
            if (block instanceof TextObject) {
                drawText(ug, res, (TextObject) block);
            } else if (block instanceof PathObject) {
                drawPath(ug, (PathObject) block);
            } else if (block instanceof ImageObject) {
                // 图片画在单位方形内，由 CTM 放到位置
                BufferedImage img = res.getImage((ImageObject) block);
                if (img != null) {
                    // For example, a 400 × 200 px bitmap is scaled by 1/400 and 1/200 to fill the
                    // unit square, which the CTM then stretches to its size in millimetres.
                    // Without a CTM the image stays one millimetre square.
                    ug.drawImage(img, AffineTransform.getScaleInstance(1.0 / img.getWidth(), 1.0 / img.getHeight()), null);
                }
            }
            // Disposed after every graphic unit, including images that could not be loaded.
            ug.dispose();
        }
    }

    private static void drawText(Graphics2D g, ResourceManage res, TextObject text) {
        // The font is looked up by the text object's font reference as a string. If no font is
        // found, the logical SERIF family is used.
        CT_Font font = res.getFont(text.getFont().toString());
        // The family name is preferred over the font name. If that family is not installed,
        // java.awt substitutes its default font.
        String family = font == null ? Font.SERIF : font.getFamilyName() != null ? font.getFamilyName() : font.getFontName();
        // The font is created at size 1 and then derived to the OFD size. That size is in
        // millimetres, which matches the canvas after its scale.
        g.setFont(new Font(family, Font.PLAIN, 1).deriveFont(text.getSize().floatValue()));
        g.setColor(color(text.getFillColor()));
        float x = 0;
        float y = 0;
        for (TextCode code : text.getTextCodes()) {
            // A TextCode without X or Y continues from wherever the previous code's last glyph
            // left the pen.
            x = code.getX() == null ? x : code.getX().floatValue();
            y = code.getY() == null ? y : code.getY().floatValue();
            String content = code.getContent();
            List<Float> dx = DeltaTool.getDelta(code.getDeltaX(), content.length());
            List<Float> dy = DeltaTool.getDelta(code.getDeltaY(), content.length());
            for (int i = 0; i < content.length(); i++) {
                // Glyphs are drawn one character at a time so that each can sit at its own
                // delta-adjusted position.
                g.drawString(content.substring(i, i + 1), x, y);
                // The pen moves only while a delta exists for this index, and later glyphs get
                // zero advance. For example, if dx came back as [2.5] for content ABC, A is drawn
                // at x and both B and C at x + 2.5.
                x += i < dx.size() ? dx.get(i) : 0;
                y += i < dy.size() ? dy.get(i) : 0;
            }
        }
    }

    /**
     * Builds one Path2D from the parsed abbreviated-data operators, then fills and/or strokes it
     * in the already transformed space.
     */
    private static void drawPath(Graphics2D g, PathObject path) {
        Path2D shape = new Path2D.Double();
        for (OptVal op : AbbreviatedData.parse(path.getAbbreviatedData())) {
            double[] v = op.getValues();
            // S and M both start a new subpath at (v0, v1). Q takes a control point then an end
            // point, and B takes two control points then an end point. Operators other than S, M,
            // L, Q, B and C add nothing to the shape.
            if ("S".equals(op.getOpt()) || "M".equals(op.getOpt())) {
                shape.moveTo(v[0], v[1]);
            } else if ("L".equals(op.getOpt())) {
                shape.lineTo(v[0], v[1]);
            } else if ("Q".equals(op.getOpt())) {
                shape.quadTo(v[0], v[1], v[2], v[3]);
            } else if ("B".equals(op.getOpt())) {
                shape.curveTo(v[0], v[1], v[2], v[3], v[4], v[5]);
            } else if ("C".equals(op.getOpt())) {
                shape.closePath();
            }
        }
        // Fill happens only when the flag is explicitly true, so a null flag means no fill. The
        // fill is painted first, so the stroke lies over it.
        if (Boolean.TRUE.equals(path.getFill())) {
            g.setColor(color(path.getFillColor()));
            g.fill(shape);
        }
        // The path is stroked unless the flag is explicitly false, so a missing flag still draws
        // the outline. The default width of 0.353 mm is about one PDF point (25.4 / 72).
        if (!Boolean.FALSE.equals(path.getStroke())) {
            g.setColor(color(path.getStrokeColor()));
            g.setStroke(new BasicStroke(path.getLineWidth() == null ? 0.353f : path.getLineWidth().floatValue()));
            g.draw(shape);
        }
    }

    /**
     * RGB 颜色，没有或不是 RGB 时为黑色
     */
    private static Color color(CT_Color color) {
        ST_Array value = color == null ? null : color.getValue();
        // Only three-component arrays are treated as RGB. A null colour, a missing value, or a
        // grey or four-component array all fall back to black.
        if (value == null || value.size() != 3) {
            return Color.BLACK;
        }
        // java.awt.Color throws IllegalArgumentException if any component lies outside 0–255.
        return new Color(value.getInt(0), value.getInt(1), value.getInt(2));
    }
}

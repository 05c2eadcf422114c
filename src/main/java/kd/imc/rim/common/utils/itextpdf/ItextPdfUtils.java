/*
 * Converts an attachment PDF into a FormFileEntity, either as the whole PDF or as one uploaded
 * JPEG per page. extractpdf reads the bytes from the file service and hashes them with SHA-256. A
 * cached result for that hash is returned if present. Otherwise it tries invoice recognition
 * through PdfAnalysisService and inspects the page text to decide whether to keep the file whole
 * or split it. Each result built from a loaded document gets an original-state default from a
 * separate iText text read before it is cached for one hour under "split_" plus the hash.
 */
package kd.imc.rim.common.utils.itextpdf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.pdfanalysis.PdfAnalysisService;
import kd.imc.rim.file.pdfanalysis.utils.analysis.digital.VatInvoice;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * @Description: PDF 解析工具类
 */
public class ItextPdfUtils {

    private static Log logger = LogFactory.getLog(ItextPdfUtils.class);

    /**
     * Formatted once at class load, so every extractpdf log line prints this same timestamp.
     */
    private static String id = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");

    /**
     * PDF解析
     *
     * @param fileUrl  文件链接
     * @param fileName 文件名
     * @return
     * @throws IOException
     */
    public static FormFileEntity extractpdf(String fileUrl, String fileName) throws IOException {
        logger.info("pdf处理{},{}", id, fileName);
        // 返回结果
        FormFileEntity formFileEntity = new FormFileEntity(fileUrl, fileName);
        // The decoded stream is closed by try-with-resources; an IOException from opening it
        // propagates to the caller because this outer try has no catch.
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            // Empty input returns a failed entity with an empty message and is neither hashed nor
            // cached.
            if (streamByte == null || streamByte.length == 0) {
                formFileEntity.setSuccess(Boolean.FALSE);
                formFileEntity.setMessage("");
                return formFileEntity;
            }

            // 判断pdf是否有缓存
            String fileHash = FileConvertUtils.getSHA256(streamByte);
            // On a hit only the original-state default is recomputed from current config;
            // everything else comes from the cached JSON.
            FormFileEntity cacheResult = getSplitResultCache(fileHash);
            if (cacheResult != null) {
                setOriginalStateDefault(streamByte, cacheResult);
                return cacheResult;
            }

            // 将pdf拆成单页
            formFileEntity.setFileHash(fileHash);
            formFileEntity.setFileSize(streamByte.length);
            // Any exception from loading, rendering or uploading, except MsgException, is caught
            // below and turns into a failed entity.
            try (PDDocument document = PDDocument.load(streamByte)) {
                long startTime = System.currentTimeMillis();
                // 获取页数
                int numberOfPages = document.getNumberOfPages();

                // A zero-page document returns null rather than a failed entity, so callers must
                // handle null.
                if (numberOfPages == 0) {
                    return null;
                }
                boolean signatureFlag = false;
                JSONObject invoice = null;

                // The limit is 20,971,520 bytes. Larger files skip recognition and text checks, so
                // signatureFlag stays false, invoice stays null and they go straight to page
                // splitting.
                if (streamByte.length < 20 * 1024 * 1024) {
                    boolean isMore = false;
                    if (numberOfPages > 1) {
                        isMore = true;
                    }

                    // 尝试识别电子发票
                    invoice = analysis(streamByte, isMore);
                    if (invoice != null) {
                        // 判断第一个票是否电票
                        Long invoiceType = 0L;
                        if (isMore) {
                            JSONArray array = invoice.getJSONArray("invoice");
                            if (array != null && array.size() > 0) {
                                invoiceType = array.getJSONObject(0).getLong("invoiceType");
                            }
                        } else {
                            invoiceType = invoice.getLong("invoiceType");
                        }
                        // Whatever this flag becomes, a non-null invoice already sends the file
                        // down the no-split return below.
                        signatureFlag = !InputInvoiceTypeEnum.isEleInvoice(invoiceType);
                    } else if (numberOfPages == 1) {
                        // An unrecognized single page is kept whole instead of being rendered.
                        signatureFlag = true;
                    } else if (numberOfPages > 1) {
                        PDFTextStripper stripper = new PDFTextStripper();

                        // PDFBox page numbers are 1-based, so start and end 2 extract only the
                        // second page.
                        stripper.setStartPage(2);
                        stripper.setEndPage(2);
                        String textFromPage = stripper.getText(document);

                        // Requires the keyword to start at index 2 or later; text beginning with
                        // it at index 0 or 1 does not match.
                        if (textFromPage.indexOf("清单") > 1) {
                            signatureFlag = true;
                        } else if (textFromPage.indexOf("所属增值税") > 0 && textFromPage.indexOf("发票代码") > 0 && textFromPage.indexOf('页') > 0 && textFromPage.indexOf('第') > 0 && textFromPage.indexOf("者提") > 0) {
                            // 文件是电子专票附件,不处理
                            signatureFlag = true;
                        } else {
                            // The second-page text survives only on the split path; the no-split
                            // return clears it.
                            formFileEntity.setSecondPageText(textFromPage);
                        }
                    }

                }

                // Set before either return so the cached entity carries the value.
                setOriginalStateDefault(streamByte, formFileEntity);
                // 已识别出发票或无需拆分时直接返回，不拆分页
                if (signatureFlag || invoice != null) {
                    formFileEntity.setFileType("pdf");
                    formFileEntity.setInvoiceInfo(invoice);
                    formFileEntity.setSignatureFlag(signatureFlag);
                    formFileEntity.setSuccess(Boolean.TRUE);
                    formFileEntity.setSecondPageText(null);

                    logger.info("pdf文件处理{}页,{}kb,耗时{}", numberOfPages, streamByte.length / 1024, System.currentTimeMillis() - startTime);
                    cacheSplitResult(fileHash, formFileEntity);
                    return formFileEntity;
                }

                // The default of 50 can be overridden by rim_fpzs/maxpdfpage; a non-numeric value
                // throws NumberFormatException, which the generic catch turns into a failed
                // entity.
                int maxPdfPage = 50;
                String maxPdfPageStr = ImcConfigUtil.getValue("rim_fpzs", "maxpdfpage");
                if (StringUtils.isNotBlank(maxPdfPageStr)) {
                    maxPdfPage = Integer.parseInt(maxPdfPageStr);
                }
                // 超过最大页数的文件不处理
                if (numberOfPages > maxPdfPage) {
                    // Rethrown by the MsgException catch so the caller sees this message instead
                    // of a silent failure.
                    throw new MsgException("0300", String.format(ResManager.loadKDString("解析失败,多页pdf超过%1$s页", "ItextPdfUtils_0", "imc-rim-common", new Object[0]),maxPdfPage));
                }

                formFileEntity.setFileType("pdf");
                formFileEntity.setSignatureFlag(Boolean.FALSE);
                // 绘图
                PDFRenderer pdfRenderer = new PDFRenderer(document);
                float dpi = getSplitPdfDpi();
                // 逐页操作
                for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
                    // Pages are rendered and uploaded one at a time, so only one page image is
                    // held in memory.
                    BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
                    // The name uses the 0-based page index, e.g. "inv.pdf" page 0 gives
                    // "inv_0.jpg", and a name without a dot gives "inv_0.jpg" from "inv".
                    int dotIndex = fileName.lastIndexOf('.');
                    String imageName = (dotIndex < 0 ? fileName : fileName.substring(0, dotIndex)) + '_' + pageIndex + ".jpg";

                    try (ByteArrayOutputStream imageOs = new ByteArrayOutputStream()) {
                        ImageIO.write(bufferedImage, "jpg", imageOs);
                        String subUrl = FileConvertUtils.upload(imageOs.toByteArray(), "jpg");
                        FormFileEntity subformFileEntity = new FormFileEntity(subUrl, imageName);
                        subformFileEntity.setFileType("jpg");
                        subformFileEntity.setSignatureFlag(Boolean.FALSE);
                        formFileEntity.addSubFile(subformFileEntity);
                    }
                }
                logger.info("pdf切割与提取图片{}页,{}kb,耗时{}", numberOfPages, streamByte.length / 1024, System.currentTimeMillis() - startTime);
                // Split results are cached like whole-file results, so a repeat upload of the same
                // bytes skips rendering and uploading.
                cacheSplitResult(fileHash, formFileEntity);
                return formFileEntity;
            } catch (MsgException e) {
                throw e;
            } catch (Exception e) {
                // Failures are not cached, so the next call with the same file retries the whole
                // process.
                formFileEntity.setSuccess(Boolean.FALSE);
                logger.error("校验源文件异常异常:" + e.getMessage(), e);
            }
        }

        // Reached only after the generic catch, carrying success false.
        return formFileEntity;
    }

    /**
     * 设置默认原始票状态：签名类型配置为1时，第一页有文字或读取文字出错则设置为1
     *
     * @param formFileEntity
     */
    private static void setOriginalStateDefault(byte[] streamByte, FormFileEntity formFileEntity) throws IOException {
        // Uses iText, separate from PDFBox, only to read page 1 (1-based). With sign_type "1",
        // non-empty text or any extraction error sets "1", but empty text leaves the existing
        // value untouched, such as one restored from cache. Any other sign_type, or a failure to
        // open the reader, sets "".
        try {
            PdfReader reader = new PdfReader(streamByte);
            PdfTextExtractor pdfTextExtractor = new PdfTextExtractor(reader);

            String signType = RimConfigUtils.getConfig("rim_recog_check", "sign_type");
            logger.info("signType:{}", signType);
            if ("1".equals(signType)) {
                try {
                    String textFromPage = pdfTextExtractor.getTextFromPage(1);
                    logger.info("textFromPage:{}", textFromPage);
                    if (!StringUtils.isEmpty(textFromPage)) {
                        formFileEntity.setOriginalStateDefault("1");
                    }
                } catch (Throwable ignore) {
                    formFileEntity.setOriginalStateDefault("1");
                }
            } else {
                formFileEntity.setOriginalStateDefault("");
            }
        } catch (Exception e) {
            formFileEntity.setOriginalStateDefault("");
        }
    }

    /**
     * 全电票识别解析
     *
     * @param document
     * @return
     */
    private static JSONObject analysis(PDDocument document) {
        long start = System.currentTimeMillis();
        JSONObject pdfInvoice = PdfAnalysisService.analysis(document);// 发票识别
        logger.info("全电票解析结果耗时{}：{}", System.currentTimeMillis() - start, pdfInvoice);
        if (pdfInvoice != null && "2".equals(pdfInvoice.getString("type"))) {
            JSONObject electricInvoice = pdfInvoice.getJSONObject("invoice");
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(electricInvoice.getString("invoiceType"));
            electricInvoice.put("invoiceType", invoiceType);
            return electricInvoice;
        }
        return null;
    }

    /**
     * pdf解析
     *
     * @param fileStreamByte pdf文件字节流
     * @param more           是否多页
     * @return
     */
    public static JSONObject analysis(byte[] fileStreamByte, boolean more) {
        long start = System.currentTimeMillis();
        JSONObject pdfInvoice = PdfAnalysisService.analysis(fileStreamByte, more);// 发票识别
        logger.info("pdf解析结果耗时{}：{}", System.currentTimeMillis() - start, pdfInvoice);
        if (pdfInvoice != null) {
            Object invoice = pdfInvoice.get("invoice");
            if (invoice == null) {
                return null;
            }
            if (more) {
                List<VatInvoice> array = (List<VatInvoice>) invoice;
                JSONArray result = new JSONArray();
                for (int i = 0; i < array.size(); i++) {
                    // The toJSONString/parseObject round trip converts the bean into a mutable
                    // JSONObject for fixInvoiceInfo.
                    JSONObject jsonObject = PdfAnalysisService.fixInvoiceInfo(JSONObject.parseObject(JSON.toJSONString(array.get(i))));
                    result.add(putInvoiceType(jsonObject));
                }
                pdfInvoice.put("invoice", result);
            } else {
                JSONObject jsonObject = PdfAnalysisService.fixInvoiceInfo(JSONObject.parseObject(JSON.toJSONString(invoice)));
                pdfInvoice = putInvoiceType(jsonObject);

            }
            return pdfInvoice;
        }
        return null;
    }

    /**
     * Replaces the string invoiceType code with the Long from getInvoiceTypeByAwsType; a null
     * invoice passes through unchanged.
     */
    private static JSONObject putInvoiceType(JSONObject invoice) {
        if (invoice != null) {
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            invoice.put("invoiceType", invoiceType);
        }
        return invoice;
    }

    /**
     * pdf分页dpi（pdf文件转图片分辨率）,提高识别效果
     *
     * @return
     */
    private static float getSplitPdfDpi() {
        String dpiStr = RimConfigUtils.getConfig("rim_pdf_split", "dpi");
        if (!StringUtils.isEmpty(dpiStr)) {
            float dpi = BigDecimalUtil.transDecimal(dpiStr).floatValue();
            if (dpi >= 300) {
                return 300;
            }
            if (dpi > 1) {
                return dpi;
            }
        }
        // 默认100dpi
        return 100f;
    }

    /**
     * 拆分pdf结果缓存
     *
     * @param hash
     * @param entity
     */
    private static void cacheSplitResult(String hash, FormFileEntity entity) {
        // Stores the entity as JSON for 3600 seconds under the same "split_" key that
        // getSplitResultCache reads.
        CacheHelper.put("split_" + hash, SerializationUtils.toJsonString(entity), 60 * 60);
    }

    /**
     * 获取拆分pdf缓存
     *
     * @param hash
     * @return
     */
    private static FormFileEntity getSplitResultCache(String hash) {
        String cacheKey = "split_" + hash;
        String cache = CacheHelper.get(cacheKey);
        // A missing or empty cache value returns null, so extractpdf goes on to full processing.
        if (!StringUtils.isEmpty(cache)) {
            logger.info("文件缓存key:{}", cacheKey);
            return SerializationUtils.fromJsonString(cache, FormFileEntity.class);
        }
        return null;
    }
}

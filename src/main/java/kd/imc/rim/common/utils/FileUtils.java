/*
 * Downloads a file over HTTP, detects its type from the first bytes, stores it in the attachment
 * file service and returns the stored path. The shared steps, download and upload, both log and
 * return null on failure instead of throwing. The public methods therefore signal failure only
 * through null or missing keys. getFileType and isImage work on names rather than content.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 文件下载、上传到文件服务及文件类型
 */
public class FileUtils {

    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /**
     * Types are compared after lowercasing, so "PNG" counts as an image.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif");

    /**
     * 下载并上传到文件服务：file_type 按文件内容识别（识别不出为空），file_url 为文件服务路径（下载失败为空）
     */
    public static JSONObject downLoadAndUploadWithFileType(String url, String fileName) {
        JSONObject result = new JSONObject();
        // This variant always downloads directly; an empty JSONObject with no keys means the
        // download failed.
        byte[] data = download(url, null);
        if (data != null) {
            String fileType = getContentType(data);
            result.put("file_type", fileType);
            result.put("file_url", upload(data, fileName, fileType));
        }
        return result;
    }

    /**
     * 下载并上传到文件服务，返回文件服务路径，失败返回 null；proxy 为 true 时经发票云配置的代理下载
     */
    public static String downLoadAndUpload(String url, String fileName, boolean proxy) {
        // The proxy from AwsFpyService is used only when requested; null means a direct
        // connection.
        byte[] data = download(url, proxy ? AwsFpyService.newInstance().getProxy() : null);
        return data == null ? null : upload(data, fileName, getContentType(data));
    }

    /**
     * 路径或地址的扩展名（小写，不含查询参数），没有时为空串
     */
    public static String getFileType(String pathOrUrl) {
        // Example: "a/b.PDF?x=1" gives "pdf", while "v1.2/file" gives "" because the last dot
        // comes before the last slash.
        String path = StringUtils.substringBefore(StringUtils.trimToEmpty(pathOrUrl), "?");
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
    }

    public static boolean isImage(String fileType) {
        return fileType != null && IMAGE_TYPES.contains(fileType.toLowerCase());
    }

    public static byte[] getByte(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read returns 0 or -1; the stream is not closed here, so the caller keeps
        // ownership of it.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * 按文件头识别：pdf、ofd（zip 包）、jpg、png，其他为空串
     */
    private static String getContentType(byte[] data) {
        // ISO-8859-1 maps each byte to one char, so byte signatures compare as strings; inputs
        // shorter than four bytes are read in full.
        String head = new String(data, 0, Math.min(data.length, 4), StandardCharsets.ISO_8859_1);
        if (head.startsWith("%PDF")) {
            return "pdf";
        } else if (head.startsWith("PK")) {
            // Any zip-based file starting with "PK" is reported as ofd.
            return "ofd";
        } else if (head.startsWith("\u00ff\u00d8")) {
            return "jpg";
        } else if (head.startsWith("\u0089PNG")) {
            return "png";
        }
        return "";
    }

    private static byte[] download(String url, String proxy) {
        try {
            // Uses a 20-second connect timeout and a 60-second read timeout.
            HttpURLConnection conn = HttpUtil.open(url, proxy, 20000, 60000);
            try {
                // Any status other than 200, redirects included, is logged and treated as a
                // failure.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    logger.info("文件下载失败{}:{}", conn.getResponseCode(), url);
                    return null;
                }
                try (InputStream in = conn.getInputStream()) {
                    return getByte(in);
                }
            } finally {
                // Disconnect runs after the body is read and on the error path alike, so the
                // connection is released either way.
                conn.disconnect();
            }
        } catch (IOException e) {
            logger.error("文件下载失败:" + url, e);
            return null;
        }
    }

    /**
     * 有文件名时存为 rim/files/文件名，否则按类型生成路径
     */
    private static String upload(byte[] data, String fileName, String fileType) {
        try {
            if (StringUtils.isEmpty(fileName)) {
                // Without a file name, FileConvertUtils generates the path from the detected type;
                // with a name, the same name always maps to the same path.
                return FileConvertUtils.upload(data, fileType);
            }
            return FileServiceFactory.getAttachmentFileService().upload("rim/files/" + fileName, data);
        } catch (IOException e) {
            logger.error("文件上传失败:" + fileName, e);
            return null;
        }
    }
}

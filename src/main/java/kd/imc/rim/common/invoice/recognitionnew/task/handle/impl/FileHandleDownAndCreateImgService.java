/*
 * Queues a sales-invoice file for processing. It then turns the file into a JPG snapshot, plus a
 * PDF when the input is OFD, and records the resulting URLs on the current tenant's
 * rim_invoice_file row. insert writes a pending rim_invoice_file_aws row of down_type
 * DOWN_TYPE_IMG2, using the file id as both id and serial_no. doBusiness later reads that row and
 * fetches the bytes in one of three ways: by downloading and re-uploading an http URL, by reading
 * a stored path, or through the configured operations platform. success queues a DOWN_TYPE_GEN job
 * when no rim_invoice_file row exists yet. The platform route needs, in order, the config rows, an
 * app token, a login token and a signed download URL.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 销项发票文件处理,下载文件及生成快照
 *
 */
public class FileHandleDownAndCreateImgService extends FileHandleService {

    private static final Log logger = LogFactory.getLog(FileHandleDownAndCreateImgService.class);

    @Override
    public void insert(String fileId, JSONObject object) {

        // Earlier rows with this id and down_type IMG2 are deleted first, so queuing the same file
        // again leaves one pending job with a fresh status "0" and deal_times 0; rows of other
        // down_types with this id are not touched.
        QFilter filter1 = new QFilter("id", QCP.equals, fileId);
        QFilter filter2 = new QFilter("down_type", QCP.equals, FileHandleService.DOWN_TYPE_IMG2);
        DeleteServiceHelper.delete("rim_invoice_file_aws", new QFilter[]{filter1, filter2});

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        obj.set("id", fileId);
        obj.set("serial_no", fileId);
        obj.set("deal_times", 0);
        obj.set("update_time", new Date());
        obj.set("status", "0");
        obj.set("create_time", new Date());
        // attachment_name holds the request's invoiceType, which success later passes back as
        // invoiceType when it queues the generation job.
        obj.set("attachment_name", object.getString("invoiceType"));
        obj.set("download_url", object.getString("fileUrl"));
        obj.set("file_type", object.getString("fileType"));
        obj.set("down_type", FileHandleService.DOWN_TYPE_IMG2);

        SaveServiceHelper.save(new DynamicObject[] { obj });
    }

    /**
     * Returns false when an http download gives no stored path, when no image is produced, or when
     * an exception reaches the outer catch. Returns true after saving the rim_invoice_file row,
     * and also when a non-http path cannot be read and the platform fallback gives no path.
     */
    @Override
    public boolean doBusiness(DynamicObject object) {
        String download_url = object.getString("download_url");
        String serialNo = object.getString("serial_no");
        try {
            String filePath = download_url;
            byte[] fileContent = null;
            String fileType = null;
            // http sources are downloaded and re-uploaded to the file service. The type reported
            // by that download wins, and the queued row's file_type is used only when that report
            // is empty.
            if (StringUtils.isNotEmpty(download_url) && download_url.startsWith("http")) {
                boolean proxy = download_url.indexOf("piaozone") > 0;
                JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(download_url, null);
                fileType = StringUtils.isEmpty(fileInfo.getString("file_type")) ? object.getString("file_type")
                    : fileInfo.getString("file_type");
                filePath = fileInfo.getString("file_url");
                if (StringUtils.isEmpty(filePath)) {
                    logger.info("\u9500\u9879\u53d1\u7968\u6587\u4ef6\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25{}-{}", serialNo, filePath);
                    return false;
                }
                // Bytes are read back from the re-uploaded path, not from the original URL; if
                // reading fails, fileContent stays null, conversion fails inside the inner catch,
                // and the method returns false.
                fileContent = getContent(filePath);
            } else {
                // 可能是文件路径,首先测试数据格式能否下载并处理
                filePath = download_url;
                // Any other value is treated as a file service path; exists turns a short "not
                // exist." reply into null so that the platform fallback below runs.
                fileContent = getContent(filePath);
                if (!exists(fileContent)) {
                    fileContent = null;
                }
                if (fileContent == null) {
                    // On success, downIsmcFile returns the path of the re-uploaded copy, which
                    // also becomes filePath for the URL columns saved later.
                    String downPath = downIsmcFile(filePath);
                    if (downPath == null) {
                        logger.info("\u9500\u9879\u53d1\u7968\u6587\u4ef6\u83b7\u53d6\u6587\u4ef6\u5185\u5bb9\u5931\u8d25{}-{}", serialNo, filePath);
                        return true;
                    }
                    filePath = downPath;
                    // 重新下载
                    fileContent = getContent(downPath);
                }
            }
            String imageUrl = null;
            String pdfUrl = null;
            String originalType = null;
            logger.info("FileHandleDownAndCreateImgService filePath: {},{}", filePath, fileType);
            if (StringUtils.isNotEmpty(filePath)) {
                if (StringUtils.isEmpty(fileType)) {
                    // When neither the download nor the queued row gave a type,
                    // FileUtils.getFileType derives it from the final path.
                    fileType = FileUtils.getFileType(filePath);
                }
                logger.info("fileType: {}", fileType);
                // 生成快照
                String path = FileUploadUtils.getSnapshotPathByUploadUrl(download_url);
                logger.info("path: {}", path);
                try {
                    // Only pdf and ofd are converted, case-insensitively; any other type leaves
                    // imageUrl null and the method returns false below. originalType "1" marks PDF
                    // and "4" marks OFD, and it selects which URL columns get written.
                    if ("pdf".equalsIgnoreCase(fileType)) {
                        originalType = "1";
                        imageUrl = FileConvertUtils.pdf2imageAndUpload(fileContent, serialNo + ".jpg",
                            path + ".jpg");
                    } else if ("ofd".equalsIgnoreCase(fileType)) {
                        originalType = "4";
                        imageUrl = FileConvertUtils.ofd2image(fileContent, 0, serialNo + ".jpg", path + ".jpg");
                        // The PDF copy of an OFD is attempted only after its image succeeded, so
                        // pdfUrl stays null when the image failed.
                        if (StringUtils.isNotEmpty(imageUrl)) { // 生成pdf
                            pdfUrl = FileConvertUtils.ofd2pdf(fileContent, serialNo + ".pdf", path + ".pdf");
                        }
                    }
                } catch (Throwable t) {
                    // Catching Throwable also absorbs Errors raised by conversion; they are only
                    // logged, and the empty-image check below decides the outcome.
                    logger.info("FileHandleDownAndCreateImgService Throwable: {}", t);
                }
            }
            if (StringUtils.isEmpty(imageUrl)) {
                logger.info("\u9500\u9879\u53d1\u7968\u6587\u4ef6\u751f\u6210\u5feb\u7167\u5931\u8d25{}-{}", serialNo, filePath);
                return false;
            }
            // The target row is matched by tenant number and serial number; a new row gets both
            // keys and timestamps, while an existing one is reloaded in full by id before it is
            // modified and saved.
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
            QFilter serialFilter = new QFilter("serial_no", QCP.equals, serialNo);
            DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
                "id,original_state,snapshot_url", new QFilter[] {tenantFilter, serialFilter});
            if (fileIdDynamicObject == null) {
                fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
                fileIdDynamicObject.set("tenant_no", tenantNo);
                fileIdDynamicObject.set("serial_no", serialNo);
                fileIdDynamicObject.set("create_time", new Date());
                fileIdDynamicObject.set("update_time", new Date());
            } else {
                fileIdDynamicObject =
                    BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
                fileIdDynamicObject.set("update_time", new Date());
            }
            // snapshot_url and image_url receive the same JPG URL. For OFD, ofd_url keeps the
            // source path and pdf_url the converted PDF, which may be null; for PDF, pdf_url keeps
            // the source path.
            fileIdDynamicObject.set("original_type", originalType);
            fileIdDynamicObject.set("snapshot_url", imageUrl);
            fileIdDynamicObject.set("image_url", imageUrl);
            if ("4".equals(originalType)) {
                fileIdDynamicObject.set("ofd_url", filePath);
                fileIdDynamicObject.set("pdf_url", pdfUrl);
            } else if ("1".equals(originalType)) {
                fileIdDynamicObject.set("pdf_url", filePath);
            }
            SaveServiceHelper.save(new DynamicObject[] {fileIdDynamicObject});
            return true;
        } catch (Exception e) {
            logger.error("\u751f\u6210\u5feb\u7167\u5931\u8d25:" + serialNo, e);
            return false;
        }
    }

    /**
     * 根据数据判断文件是否存在
     */
    private boolean exists(byte[] fileContent) {
        // Only content shorter than 100 bytes is inspected, and it counts as missing only if it
        // contains "not exist."; for example, a 20-byte reply "file not exist." gives false, while
        // null or any content of 100 bytes or more gives true.
        if (fileContent != null && fileContent.length < 100) {
            String str = new String(fileContent);
            if (str.indexOf("not exist.") < 0) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取文件内容
     */
    private byte[] getContent(String filePath) {
        // The stream from the attachment file service goes through UrlServiceUtils' decoding
        // wrapper and is read in full. An IOException is logged and turned into null, so callers
        // must handle a null result.
        try (InputStream fileInputStream = UrlServiceUtils
            .getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(filePath))) {
            return FileUtils.getByte(fileInputStream);
        } catch (IOException e) {
            logger.info("\u8bfb\u53d6\u6587\u4ef6\u5931\u8d25{}", filePath);
        }
        return null;
    }

    /**
     * If no rim_invoice_file row exists for this tenant and serial number, a DOWN_TYPE_GEN job is
     * queued, keyed by the serial number and carrying the stored attachment_name as invoiceType.
     * Any failure is only logged, so it never propagates.
     */
    @Override
    public void success(DynamicObject object) {
        try {
            String serialNo = object.getString("serial_no");
            String tenantNo = TenantUtils.getTenantNo();
            QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
            QFilter serialFilter = new QFilter("serial_no", QCP.equals, serialNo);
            DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
                "id,original_state,pdf_url,image_url,snapshot_url", new QFilter[] {tenantFilter, serialFilter});
            if (fileIdDynamicObject == null) {
                FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                JSONObject json = new JSONObject();
                json.put("invoiceType", object.getString("attachment_name"));
                service.insert(serialNo, json);
            }
        } catch (Exception e) {
            logger.error("\u751f\u6210\u5730\u5740\u6570\u636e\u5931\u8d25", e);
        }
    }

    /**
     * Returns null when no platform config exists, when login yields no token, or when any step
     * throws. Otherwise it URL-encodes the path into the platform's /attachment/download.do URL,
     * signs it with the token, downloads the file and re-uploads it.
     */
    public String downIsmcFile(String url) {
        // 文件在云平台中，先下载再处理
        // 1 判断是否有配置运营平台
        try {
            // 查询系统参数 运营平台的各种参数配置
            JSONObject ismcConfig = getIsmcConfig();
            if (ismcConfig.isEmpty()) {
                return null;
            }
            // login returns null only when url, appid, appsecuret or user is blank. Its
            // MsgExceptions are unchecked, because login declares no checked exception, so the
            // outer catch turns them into a null result.
            String token = login(ismcConfig.getString("url"), ismcConfig.getString("appid"),
                ismcConfig.getString("appsecuret"), ismcConfig.getString("accountid"), ismcConfig.getString("user"),
                "UserName");
            if (token == null) {
                return null;
            }
            String fileUrl = (ismcConfig.getString("url") + "/attachment/download.do?path=" + URLEncoder.encode(url, "UTF-8"));
            String downUrl = null;
            try {
                downUrl = encryptAcessToken(fileUrl, token);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            // 下载文件
            String urlFileType = FileUtils.getFileType(url);
            String fileName = null;
            if ("pdf".equals(urlFileType) || "ofd".equals(urlFileType) || FileUtils.isImage(urlFileType)) {
                // A file name is set only for pdf, ofd or image types: the MD5 hex of the path
                // plus the extension, so the same path always yields the same name. Other types
                // pass null.
                fileName = MD5.md5Hex(url) + '.' + urlFileType;
            }
            return FileUtils.downLoadAndUpload(downUrl, fileName, false);
        } catch (Exception e) {
            logger.info("\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25" + e.getMessage());
            return null;
        }
    }

    /**
     * Appends a kdedcba parameter holding the Base64 of "token~~currentMillis", URL-encoded, with
     * "?" when the URL has no query yet and "&" otherwise. For example, url "p" with token "t" at
     * 1000 ms gives "p?kdedcba=dH5%2BMTAwMA%3D%3D"; a null url gives separator "&" and the text
     * "null&kdedcba=…".
     */
    public static String encryptAcessToken(String url, String accessToken) throws UnsupportedEncodingException {
        StringBuilder value = new StringBuilder();
        value.append(accessToken).append("~~").append(System.currentTimeMillis());

        Base64.Encoder encoder = Base64.getEncoder();
        String encodeValue = encoder.encodeToString(value.toString().getBytes("UTF-8"));

        String separator = "&";
        if (url != null && url.indexOf("?") == -1) {
            separator = "?";
        }
        StringBuilder rltUrl = new StringBuilder();
        rltUrl.append(url).append(separator).append("kdedcba=").append(URLEncoder.encode(encodeValue, "UTF-8"));
        return rltUrl.toString();
    }

    /**
     * Loads every bdm_ismc_config row and removes the "bdm_ismc_config_" prefix from each key, so
     * the key "bdm_ismc_config_url" becomes "url". A later row with the same key overwrites an
     * earlier one, and no rows yields an empty object.
     */
    private JSONObject getIsmcConfig() {
        String configType = "bdm_ismc_config";
        QFilter filter = new QFilter("config_type", QCP.equals, "bdm_ismc_config");
        DynamicObject[] collection = BusinessDataServiceHelper.load("invsm_param_configuration",
            "config_type,config_key,config_value", new QFilter[] {filter});

        JSONObject ismcConfig = new JSONObject();
        if (collection != null && collection.length > 0) {
            String typeStr = configType + '_';
            for (DynamicObject obj : collection) {
                String key = obj.getString("config_key");
                String val = obj.getString("config_value");
                ismcConfig.put(key.replace(typeStr, ""), val);
            }
        }
        return ismcConfig;
    }

    /**
     * 获取平台 access_token
     */
    public String login(String baseUrl, String appId, String appSecuret, String accountId, String user,
        String userType) {
        // accountId is not required and may be blank. An app token is fetched first, then the
        // user, usertype, apptoken and accountId are posted to /api/login.do. Any state other than
        // "success" throws MsgException with the platform's errorMsg, and an IOException is
        // wrapped in MsgException.
        if (StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(appSecuret)
            || StringUtils.isEmpty(user)) {
            return null;
        }
        // getAppToken throws instead of returning on failure, so the login request is only sent
        // after an app token reply with state "success".
        String app_token = getAppToken(baseUrl, appId, appSecuret, accountId);
        JSONObject params = new JSONObject();
        params.put("user", user);
        params.put("usertype", userType);
        params.put("apptoken", app_token);
        params.put("accountId", accountId);

        try {
            String data = HttpClientUtils.postjson(baseUrl + "/api/login.do", null, params.toJSONString());
            JSONObject json = JSONObject.parseObject(data);

            if (!"success".equals(json.getString("state"))) {
                throw new MsgException(
                    String.format(ResManager.loadKDString("\u767b\u5f55\u8fd0\u8425\u5e73\u53f0\u5931\u8d25\uff1a%1$s", "FileHandleDownAndCreateImgService_0", "imc-rim-common"),
                        json.getString("errorMsg")));
            }
            JSONObject respData = json.getJSONObject("data");
            return respData.getString("access_token");
        } catch (IOException e) {
            throw new MsgException(e, ResManager.loadKDString("\u767b\u5f55\u8fd0\u8425\u5e73\u53f0\u5f02\u5e38", "FileHandleDownAndCreateImgService_1", "imc-rim-common"));
        }
    }

    /**
     * 获取 app_token
     */
    private String getAppToken(String baseUrl, String appId, String appSecuret, String accountId) {
        // Posts appId, appSecuret and accountId to /api/getAppToken.do. A blank reply or a
        // non-success state throws, and the catch-all below wraps every exception, including those
        // two, in a new MsgException carrying the inner message.
        JSONObject map = new JSONObject();
        map.put("appId", appId);
        map.put("appSecuret", appSecuret);
        map.put("accountId", accountId);

        try {
            String data = HttpClientUtils.postjson(baseUrl + "/api/getAppToken.do", null, map.toJSONString());
            if (StringUtils.isBlank(data)) {
                throw new KDBizException(
                    ResManager.loadKDString("\u8bf7\u6c42\u7a0e\u63a7\u4e91AppToken\u8fd4\u56de\u7ed3\u679c\u4e3a\u7a7a", "FileHandleDownAndCreateImgService_2", "imc-rim-common"));
            }
            JSONObject json = JSON.parseObject(data);
            if (!"success".equals(json.getString("state"))) {
                throw new MsgException(String.format(
                    ResManager.loadKDString("\u83b7\u53d6\u8fd0\u8425\u5e73\u53f0app_token\u5931\u8d25\uff1a%s", "FileHandleDownAndCreateImgService_3", "imc-rim-common"),
                    json.getString("errorMsg")));
            }
            JSONObject respData = json.getJSONObject("data");
            return respData.getString("app_token");
        } catch (Exception e) {
            throw new MsgException(e, String.format(
                ResManager.loadKDString("\u83b7\u53d6\u8fd0\u8425\u5e73\u53f0app_token\u5f02\u5e38:%s", "FileHandleDownAndCreateImgService_4", "imc-rim-common"),
                e.getMessage()));
        }
    }
}

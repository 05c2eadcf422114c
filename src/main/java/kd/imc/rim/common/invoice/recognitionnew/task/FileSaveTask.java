/*
 * Callable that, under the submitting request's context, resolves the main file, the OFD file and
 * the snapshot from the given JSON, then creates or updates the rim_invoice_file row for the
 * tenant and serial number. The main file's type picks which URL column is written, and an
 * unsupported or missing file fails before any database access. Any Exception is turned into a
 * FAIL result with its message, so call returns a result JSON instead of throwing.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票文件保存：取回文件（http 地址先下载再上传到文件服务），按流水号保存到发票文件 rim_invoice_file
 */
public class FileSaveTask implements Callable<JSONObject> {

    private static final Log logger = LogFactory.getLog(FileSaveTask.class);

    private final RequestContext rc;
    private final String serialNo;
    private final JSONObject json;

    public FileSaveTask(RequestContext rc, String serialNo, JSONObject json) {
        this.rc = rc;
        this.serialNo = serialNo;
        this.json = json;
    }

    @Override
    public JSONObject call() {
        if (rc != null) {
            // Copies the captured context onto the running thread so the tenant lookup and data
            // services below run for the submitting request; when rc is null, the thread's own
            // context is used.
            RequestContext.copyAndSet(rc);
        }
        try {
            JSONObject file = fetch(json.getString("kdcloudUrl"), json.getString("fileType"));
            String fileUrl = file.getString("file_url");
            String fileType = file.getString("file_type");
            // The comparison ignores case: pdf goes to pdf_url, ofd goes to ofd_url, image types
            // go to image_url, and any other type gives null, which fails below.
            String urlField = "pdf".equalsIgnoreCase(fileType) ? "pdf_url" : "ofd".equalsIgnoreCase(fileType) ? "ofd_url"
                : FileUtils.isImage(fileType) ? "image_url" : null;
            // Returns before loading anything, so the stored row stays unchanged.
            if (StringUtils.isEmpty(fileUrl) || urlField == null) {
                logger.info("发票文件获取失败{}-{}-{}", serialNo, fileUrl, fileType);
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("发票文件获取失败或类型不支持", "FileSaveTask_0", "imc-rim-common"));
            }
            String tenantNo = TenantUtils.getTenantNo();
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle("rim_invoice_file", new QFilter[]{
                new QFilter("tenant_no", QCP.equals, tenantNo), new QFilter("serial_no", QCP.equals, serialNo)});
            // A new row is built only when none exists for this tenant and serial number; an
            // existing row is updated and keeps its create_time.
            if (fileObj == null) {
                fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
                fileObj.set("tenant_no", tenantNo);
                fileObj.set("serial_no", serialNo);
                fileObj.set("create_time", new Date());
            }
            // 原件类型：1 pdf，2 图片，4 ofd
            fileObj.set("original_type", "pdf_url".equals(urlField) ? "1" : "ofd_url".equals(urlField) ? "4" : "2");
            fileObj.set(urlField, fileUrl);
            // The separate ofdUrl overwrites ofd_url only when it resolves to something. Example:
            // the main file is OFD and ofdUrl is empty, so ofd_url keeps the main file's URL.
            String ofdUrl = fetch(json.getString("ofdUrl"), "ofd").getString("file_url");
            if (StringUtils.isNotEmpty(ofdUrl)) {
                fileObj.set("ofd_url", ofdUrl);
            }
            String snapshotUrl = fetch(json.getString("snapshotUrl"), null).getString("file_url");
            // Example: an image main file with no snapshotUrl uses the image itself as the
            // snapshot; a PDF main file with no snapshotUrl sets snapshot_url to null, which
            // clears any earlier value.
            fileObj.set("snapshot_url", StringUtils.isEmpty(snapshotUrl) && "image_url".equals(urlField) ? fileUrl : snapshotUrl);
            fileObj.set("rotation_angle", json.getString("rotationAngle"));
            fileObj.set("region", json.getString("region"));
            fileObj.set("pixel", json.getString("pixel"));
            // originalStateInfo arrives as a JSON string; when it is missing or has no
            // original_state, the stored state is left as it is.
            JSONObject stateInfo = JSON.parseObject(json.getString("originalStateInfo"));
            if (stateInfo != null && stateInfo.getString("original_state") != null) {
                fileObj.set("original_state", stateInfo.getString("original_state"));
            }
            fileObj.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{fileObj});
            return ResultContant.createJSONObject(ResultContant.success, ErrorType.SUCCESS.getName());
        } catch (Exception e) {
            logger.error("发票文件保存失败:" + serialNo, e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), e.getMessage());
        }
    }

    /**
     * http 地址下载后上传，返回 file_url、file_type；文件服务中的路径原样返回，类型取扩展名；类型识别不出时用 defaultType
     */
    private static JSONObject fetch(String url, String defaultType) {
        JSONObject file = new JSONObject();
        // An empty URL gives an empty object, so callers then read a null file_url.
        if (StringUtils.isEmpty(url)) {
            return file;
        }
        // The "http" prefix also matches https; any other value is treated as a path already on
        // the file service.
        if (url.startsWith("http")) {
            file = FileUtils.downLoadAndUploadWithFileType(url, null);
        } else {
            file.put("file_url", url);
            file.put("file_type", FileUtils.getFileType(url));
        }
        // defaultType applies only when detection yields an empty type; the snapshot passes null,
        // so its type can stay empty.
        if (StringUtils.isEmpty(file.getString("file_type"))) {
            file.put("file_type", defaultType);
        }
        return file;
    }
}

/*
 * Queues a downloaded invoice file as a DOWN_TYPE_DOWN job and later hands the queued data to
 * FileSaveTask. insert replaces any rim_invoice_file_aws row with the same id and stores the URLs,
 * the file type, the rotation, region and pixel values, and the original-state info packed into
 * remark. doBusiness rebuilds a request JSON from those columns and runs the task in the current
 * request context.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;

/**
 * 软件下载数据处理
 *
 */
public class FileHandleInvoiceDownService extends FileHandleService {

    @Override
    public void insert(String fileId, JSONObject object) {
        QFilter filter = new QFilter("id", QCP.equals, fileId);

        // The delete filters on id alone, so a pending row of any down_type with this id is
        // replaced.
        DeleteServiceHelper.delete("rim_invoice_file_aws", new QFilter[]{filter});

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        obj.set("id", fileId);
        obj.set("serial_no", fileId);
        obj.set("deal_times", 0);
        obj.set("update_time", new Date());
        obj.set("status", "0");
        obj.set("create_time", new Date());

        obj.set("ofd_url", object.getString("ofdUrl"));
        obj.set("snapshot_url", object.getString("snapshotUrl"));
        // kdcloudUrl takes priority; downloadUrl is stored only when kdcloudUrl is null or empty.
        String kdcloudUrl = object.getString("kdcloudUrl");
        if (StringUtils.isEmpty(kdcloudUrl)) {
            kdcloudUrl = object.getString("downloadUrl");
        }
        obj.set("download_url", kdcloudUrl);
        obj.set("file_type", object.getString("fileType"));

        obj.set("rotation_angle", object.getString("rotationAngle"));
        obj.set("region", object.getString("region"));
        obj.set("pixel", object.getString("pixel"));

        // remark holds JSON with only the keys that were supplied; for example, originalState "1"
        // alone gives {"original_state":"1"}. When neither key is supplied, remark is left unset,
        // and doBusiness passes remark back as originalStateInfo.
        JSONObject info = new JSONObject();
        if (object.getString("originalState") != null) {
            info.put("original_state", object.getString("originalState"));
        }
        if (object.getString("prevOriginalState") != null) {
            info.put("prev_original_state", object.getString("prevOriginalState"));
        }
        if (!info.isEmpty()) {
            obj.set("remark", info.toJSONString());
        }
        obj.set("down_type", FileHandleService.DOWN_TYPE_DOWN);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Maps the stored columns back to the request keys and runs FileSaveTask.call on this thread.
     * It fails only when errcode is present and differs from ResultContant.success, so a result
     * without errcode counts as success.
     */
    @Override
    public boolean doBusiness(DynamicObject object) {
        String serialNo = object.getString("serial_no");
        JSONObject json = new JSONObject();
        json.put("fileType", object.getString("file_type"));
        json.put("kdcloudUrl", object.getString("download_url"));

        json.put("region", object.getString("region"));
        json.put("pixel", object.getString("pixel"));
        json.put("rotationAngle", object.getString("rotation_angle"));

        json.put("snapshotUrl", object.getString("snapshot_url"));
        json.put("ofdUrl", object.getString("ofd_url"));
        json.put("serialNo", object.getString("serial_no"));
        json.put("originalStateInfo", object.getString("remark"));
        FileSaveTask task = new FileSaveTask(RequestContext.get(), serialNo, json);
        JSONObject result = task.call();
        String errorCode = result.getString("errcode");
        if (StringUtils.isNotEmpty(errorCode) && !ResultContant.success.equals(errorCode)) {
            return false;
        }
        return true;
    }

}

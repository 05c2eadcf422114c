/*
 * Checks how InvoiceAttachCaremaService fills a CustomControl's data for an H5 upload: fileType
 * from the rim_fpzs/filetype config row, the upload URL from the request context's base URL, and
 * fid from the view's entity id. control() wraps the CustomControl around an IFormView that
 * provides only the given FormShowParameter and the entity id. The second half calls both
 * loadPlugin overloads to show which base URL wins when the config map, the form's custom params
 * and an explicit params map each give one.
 */
package kd.imc.rim.common.invoice.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvoiceAttachCaremaServiceTest {

    private static CustomControl control(FormShowParameter parameter) {
        // The view implements only the form show parameter and the entity id, which is what these
        // calls read.
        return new CustomControl(new IFormView() {
            @Override
            public FormShowParameter getFormShowParameter() {
                return parameter;
            }

            @Override
            public String getEntityId() {
                return "rim_upload_form";
            }
        });
    }

    @Test
    void uploadSettingsComeFromConfigFormAndContext() {
        // The context's base URL ending in /ierp/ is the prefix expected for attachment/upload.do.
        RequestContext.copyAndSet(new RequestContext("1", 1L, "t", "http://127.0.0.1:8000/ierp/"));
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        row.set("config_type", "rim_fpzs");
        row.set("config_key", "filetype");
        row.set("config_value", "image");
        // The row is saved before the call and deleted in finally, so it exists only while
        // initH5InvoiceUpload runs.
        SaveServiceHelper.save(new DynamicObject[]{row});
        FormShowParameter parameter = new FormShowParameter();
        CustomControl control = control(parameter);
        try {
            new InvoiceAttachCaremaService().initH5InvoiceUpload(true, control, "flex1");
        } finally {
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", row.getLong("id")).toArray());
        }
        JSONObject data = (JSONObject) control.getData();
        assertEquals("initAndUpload", data.getString("operate"));
        assertEquals("image/*|image/*", data.getString("fileType"));
        assertEquals("./thirdCameraJsTo.js", data.getString("camerajs"));
        assertEquals("http://127.0.0.1:8000/ierp/attachment/upload.do", data.getString("uploadUrl"));
        assertEquals("rim_upload_form", data.getString("fid"));

        // the form's baseurl wins over the config's, and the custom params overwrite the config map
        Map<String, String> config = new HashMap<>();
        config.put("baseurl", "http://127.0.0.1:8001/cfg/");
        parameter.getCustomParams().put("baseurl", "http://127.0.0.1:8002/form/");
        InvoiceAttachCaremaService.loadPlugin(config, control, "flex2");
        // The form's 8002 base URL is used, not the config map's 8001.
        assertEquals("http://127.0.0.1:8002/form/attachment/upload.do", ((JSONObject) control.getData()).getString("uploadUrl"));
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("baseurl", "http://127.0.0.1:8003/p/");
        // This overload takes its params from the map given, and its baseurl is written into the
        // config map.
        InvoiceAttachCaremaService.loadPlugin(config, customParams, control(new FormShowParameter()), "flex3");
        assertEquals("http://127.0.0.1:8003/p/", config.get("baseurl"));
    }
}

/*
 * Builds the parameter object for a camera or attachment upload custom control and hands it to the
 * control through setData. All overloads end in the four-argument loadPlugin, which merges values
 * from a config map, the form's custom parameters and the current request context. The base URL is
 * taken from the form's "baseurl" custom parameter first, then the config map, then the client
 * context path. initH5AttachUpload reads the "rim_fpzs" config and can set an "operate" flag
 * before delegating.
 */
package kd.imc.rim.common.invoice.file;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.ImcConfigUtil;

public class InvoiceAttachCaremaService {
	private static final Log logger = LogFactory.getLog(InvoiceAttachCaremaService.class);

	/**
	 * Copies a form-supplied "baseurl" into the caller's config map, changing that map, then
	 * delegates without a preset parameter object.
	 */
	public static void loadPlugin(Map<String, String> fpzsConfig, Map<String, Object> customParams,
                                  CustomControl uploadCustomControlAp, String flexKey) {
		if (customParams != null && customParams.get("baseurl") != null) {
			if (fpzsConfig != null) {
				fpzsConfig.put("baseurl", (String) customParams.get("baseurl"));
			}
		}
		loadPlugin(fpzsConfig, uploadCustomControlAp, flexKey, null);
	}

	public static void loadPlugin(Map<String, String> fpzsConfig, CustomControl uploadCustomControlAp, String flexKey) {
		loadPlugin(fpzsConfig, uploadCustomControlAp, flexKey, null);
	}

	public static void loadPlugin(Map<String, String> fpzsConfig, CustomControl uploadCustomControlAp, String flexKey,
								  JSONObject cameraUploadParam) {
		// A null parameter object is replaced so callers may pass null.
		if (cameraUploadParam == null) {
			cameraUploadParam = new JSONObject();
		}

		String fileType = "*";
		String baseurl = null;
		String camerajs = "";
		if (fpzsConfig != null) {
			if ("image".equals(fpzsConfig.get("filetype"))) {
				fileType = "image/*";
			}
			baseurl = fpzsConfig.get("baseurl");
			camerajs = fpzsConfig.get("camerajs");
		}

		Map<String, Object> customParams = getCustomParams(uploadCustomControlAp);
		// A "baseurl" in the form's custom parameters overrides the config value.
		if (customParams != null && customParams.get("baseurl") != null) {
			baseurl = (String) customParams.get("baseurl");
		}

		RequestContext request = RequestContext.get();

		cameraUploadParam.put("flexKey", flexKey);
		cameraUploadParam.put("fileType", fileType + "|" + fileType);
		// A blank base URL falls back to the client context path; no separator is added when
		// "attachment/upload.do" is appended below.
		if (StringUtils.isBlank(baseurl)) {
			baseurl = request.getClientFullContextPath();
		}

		if (StringUtils.isEmpty(camerajs)) {
			camerajs = "./thirdCameraJsTo.js";
		}
		cameraUploadParam.put("camerajs", camerajs);
		cameraUploadParam.put("uploadUrl", baseurl + "attachment/upload.do");
		// The control must be non-null here because its view is dereferenced, even though
		// getCustomParams tolerates null.
		cameraUploadParam.put("fid", uploadCustomControlAp.getView().getEntityId());

		logger.info("拍照自定义控件加载参数:{}", cameraUploadParam);
		uploadCustomControlAp.setData(cameraUploadParam);
	}

	/**
	 *
	 * @param openCamera
	 *            输出可直接打开摄像头按钮
	 */
	public void initH5InvoiceUpload(Boolean openCamera, CustomControl customcontrol, String flexKey) {
		initH5AttachUpload(openCamera, customcontrol, flexKey);
	}

	public void initH5AttachUpload(Boolean openCamera, CustomControl customcontrol, String flexKey) {
		JSONObject cameraUploadParam = new JSONObject();

		cameraUploadParam.put("flexKey", flexKey);
		// openCamera is unboxed, so it must be non-null.
		if (openCamera) {
			cameraUploadParam.put("operate", "initAndUpload");
		}

		Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
		loadPlugin(fpzsConfig, customcontrol, flexKey, cameraUploadParam);
	}

	/**
	 * Returns null when the control is null or any step of the view, show-parameter or
	 * custom-parameter lookup throws, so callers treat null as "no custom parameters".
	 */
	private static Map<String, Object> getCustomParams(CustomControl customcontrol) {
		try {
			if (customcontrol == null) {
				return null;
			}
			return customcontrol.getView().getFormShowParameter().getCustomParams();
		} catch (Exception ex) {
			return null;
		}
	}

}

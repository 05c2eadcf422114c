/*
 * Builds fastjson response objects with one fixed shape: errcode, description and an optional data
 * entry. They are built from raw values, a KDException, an ErrorType, an ApiResult, or the success
 * code "0000" with a localised success message. isSuccess reads errcode back from such an object.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ResultContant {

    public static final String CODE = "errcode";
    public static final String DESCRIPTION = "description";

    public static final String DATA = "data";

    public static final String success = "0000";

    /**
     * A null object or a missing errcode gives false, because getString yields null and
     * "0000".equals(null) is false.
     */
    public static Boolean isSuccess(JSONObject result) {
        return null != result && success.equals(result.getString(CODE));
    }

    public static JSONObject createJSONObject(String errorCode, String desc) {
        JSONObject result = new JSONObject();
        result.put(CODE, errorCode);
        result.put(DESCRIPTION, desc);
        return result;
    }

    public static JSONObject createJSONObject(String errorCode, String desc, Object data) {
        JSONObject result = new JSONObject();
        result.put(CODE, errorCode);
        result.put(ResultContant.DESCRIPTION, desc);
        result.put(ResultContant.DATA, data);
        return result;
    }

    /**
     * Code and message come from the exception's ErrorCode; no data entry is written.
     */
    public static JSONObject createJSONObject(KDException e) {
        JSONObject result = new JSONObject();
        ErrorCode errorCode = e.getErrorCode();
        result.put(CODE, errorCode.getCode());
        result.put(DESCRIPTION, errorCode.getMessage());
        return result;
    }

    /**
     * The description is taken from the error type's name rather than a separate message.
     */
    public static JSONObject createJSONObject(ErrorType errorType) {
        JSONObject result = new JSONObject();
        result.put(CODE, errorType.getCode());
        result.put(DESCRIPTION, errorType.getName());
        return result;
    }

    /**
     * Both success builders load the same resource key, so the success text is defined in one
     * place.
     */
    public static JSONObject createSuccessJSONObject() {
        JSONObject result = new JSONObject();
        result.put(CODE, success);
        result.put(ResultContant.DESCRIPTION,
                ResManager.loadKDString("请求成功", "ResultContant_0", "imc-rim-common", new Object[0]));
        return result;
    }

    public static JSONObject createSuccessJSONObject(Object data) {
        JSONObject result = new JSONObject();
        result.put(CODE, success);
        result.put(ResultContant.DESCRIPTION,
                ResManager.loadKDString("请求成功", "ResultContant_0", "imc-rim-common", new Object[0]));
        result.put(ResultContant.DATA, data);
        return result;
    }

    /**
     * The ApiResult's error code is copied as is, so isSuccess returns true only if that code is
     * exactly "0000".
     */
    public static JSONObject createJSONObject(ApiResult apiResult) {
        JSONObject result = new JSONObject();
        result.put(CODE, apiResult.getErrorCode());
        result.put(DESCRIPTION, apiResult.getMessage());
        result.put(DATA, apiResult.getData());
        return result;
    }
}

/*
 * Carries the "baseurl" custom parameter between mobile pages. setCommonParam copies it from
 * incoming page parameters into the parameters of a view being opened. The two getBaseUrl methods
 * read it back from a form view or from a plain map.
 */
package kd.imc.rim.common.h5;

import java.util.Map;

import kd.bos.form.IFormView;

public class H5PluginService {

    /**
     * 设置手机端公共参数
     */
    public static void setCommonParam(Map<String, Object> showViewParam, Map<String, Object> pageParam) {
        // If either map is null or no baseurl is present, showViewParam is left unchanged.
        if (showViewParam != null && pageParam != null) {
            Object baseurl = pageParam.get("baseurl");
            if (baseurl != null) {
                showViewParam.put("baseurl", baseurl);
            }
        }
    }

    /**
     * 获取域名
     */
    public static String getBaseUrl(IFormView view) {
        if (view != null) {
            Map<String, Object> pageParam = view.getFormShowParameter().getCustomParams();
            return getBaseUrl(pageParam);
        }
        return null;
    }

    /**
     * 获取域名
     */
    public static String getBaseUrl(Map<String, Object> pageParam) {
        if (pageParam == null) {
            return null;
        }
        // The cast throws a ClassCastException if the stored baseurl is not a String.
        return (String) pageParam.get("baseurl");
    }
}

/*
 * Records outbound API calls as "bdm_api_log" entities. saveLog writes a log synchronously, and
 * the asyncSaveLog overloads run it on a thread pool. The trace id is read on the calling thread
 * and passed into the task. The overload that takes msgType saves only whitelisted message types,
 * while the other overload logs every call.
 */
package kd.imc.rim.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * api日志记录
 */
public class ApiLogHelper {

    //除另外配置外，只记录这几种类型数据
    private static final String[] MSG_TYPES = {"msg_shuipan", "new_fpdk_inputDownloadFileApply",
            "fpdk_getTaxPeriod", "fpdk_queryInvoices", "fpdk_getStatisticTable", "fpdk_createStatisticTable",
            "fpdk_cancelStatisticTable", "fpdk_confirmStatisticTable", "fpdk_selectInvoices", "fpdk_downloadInvoicesApply",
            "fpdk_downloadInvoicesQuery", "fpdk_drawbackStatisticQuery",
            "fpdk_drawbackConfirmStatistic", "new_fpdk_inputDownloadFileQuery", "new_fpdk_fullInvoiceDownloadApply",
            "new_fpdk_fullInvoiceDownloadQuery"};

    /**
     * 异步保存日志
     */
    public static void asyncSaveLog(String request, String requestUrl, String requestBody, String response, long startTime, String msgType) {
        // The trace id is captured before submission so the log carries the caller's trace, not
        // whatever context the pool thread has.
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelperSaveRun", () -> {
            // The filter runs inside the task, so the configuration lookup does not delay the
            // caller.
            if (isSaveLog(msgType)) {
                ApiLogHelper.saveLog(request, requestUrl, requestBody, response, startTime, traceId);
            }
        });
    }

    /**
     * A null or empty msgType is never logged.
     */
    private static boolean isSaveLog(String msgType) {
        if (StringUtils.isEmpty(msgType)) {
            return false;
        }
        // The set is rebuilt on every call from MSG_TYPES plus the "save_log_msg_types"
        // configuration, so configured types take effect without a restart.
        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(MSG_TYPES));
        //添加自定义配置项
        String msgTypesConfig = RimConfigUtils.getConfig("save_log_msg_types");
        if (StringUtils.isNotEmpty(msgTypesConfig)) {
            List<String> multiValues = CommonUtils.getMultiValues(msgTypesConfig);
            set.addAll(multiValues);
        }
        return set.contains(msgType);
    }
    /**
     * 异步保存日志
     */
    public static void asyncSaveLog(String request, String requestUrl, String requestBody, String response, long startTime) {
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelperSaveRun", () -> {
            ApiLogHelper.saveLog(request, requestUrl, requestBody, response, startTime, traceId);
        });
    }

    /**
     * 保存日志
     */
    public static void saveLog(String request, String requestUrl, String requestBody, String response, long startTime, String traceId) {
        //日志数据
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("bdm_api_log");
        apiLog.set("createdate", new Date());
        // The trace id is stored in the "response" field, while the actual response body goes to
        // "response_tag".
        apiLog.set("response", traceId);
        apiLog.set("response", traceId);
        apiLog.set("response_tag", response);
        apiLog.set("request", request);
        apiLog.set("request_tag", requestBody);
        // trimToEmpty keeps replaceAll from failing on a null URL. For example,
        // "x?access_token=Ab12&y=1" is stored as "x?y=1".
        requestUrl = StringUtils.trimToEmpty(requestUrl);
        //去掉地址中的access_token
        apiLog.set("requesturl", requestUrl.replaceAll("access_token=[0-9a-zA-Z]*&?", ""));
        // The elapsed time is measured when saveLog runs, so for asynchronous calls it also
        // includes the time spent waiting in the thread pool.
        apiLog.set("taketime", System.currentTimeMillis() - startTime);
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }
}

/*
 * Deduction-channel helpers that classify a download result as "channel not configured or not
 * logged in", log in to the e-tax client with the stored account, and push rows of rim_input_table
 * into the invoice pool. When no account is found, eTaxClientLogin returns a NEED_LOGIN result,
 * which isNotConfig also recognises. Callers can therefore check both outcomes with one test.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;

public class DeductionUtils {

    private static final Log LOGGER = LogFactory.getLog(DeductionUtils.class);

    /**
     * 通道未配置或需要登录的错误码：未配置发票云参数、未配置税号或证书、需手工登录、登录失败、客户端未启动
     */
    private static final List<String> NOT_CONFIG_CODES = Arrays.asList("0001", ErrorType.TAX_NO_NULL.getCode(),
            ErrorType.NEED_LOGIN.getCode(), ErrorType.ALl_E_LOGIN_FAIL.getCode(), ErrorType.ALL_E_CLIENT_SHUTDOWN.getCode());

    /**
     * 下载结果是否为通道未配置或需要登录的错误（null 不算）
     */
    public static boolean isNotConfig(JSONObject result) {
        return result != null && NOT_CONFIG_CODES.contains(result.getString(ResultContant.CODE));
    }

    /**
     * 电子税务局客户端登录：以企业信息中的电子税务局账号、密码经全电通道登录
     */
    public static JSONObject eTaxClientLogin(Long orgId, String taxNo) {
        Map<String, String> taxInfo = TenantUtils.getTaxInfo(taxNo);
        // Missing tax info or an empty user name stops before any request is sent, and the error
        // message carries the tax number.
        if (taxInfo == null || StringUtils.isEmpty(taxInfo.get("userName"))) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString(
                    "税号%s未配置电子税务局账号", "DeductionUtils_0", "imc-rim-common"), taxNo));
        }
        JSONObject body = new JSONObject();
        body.put("request_path", AwsFpyConstant.getUrl("etax_client_login"));
        body.put("taxNo", taxNo);
        body.put("userName", taxInfo.get("userName"));
        body.put("passWord", taxInfo.get("passWord"));
        // Posts through AwsFpyService.allEPostAppJson with the org and tax number; the result is
        // logged and returned unchanged, so a failure shows only through its code.
        JSONObject result = AwsFpyService.newInstance().allEPostAppJson(orgId, taxNo, body);
        LOGGER.info("电子税务局登录结果:{},{}", taxNo, result);
        return result;
    }

    /**
     * 处理进项发票表 rim_input_table 的行：发票连同抵扣状态写入发票池（同代码号码的发票更新）
     */
    public static void handleInputTable(Object[] ids) {
        // One service instance covers every id and is created with the full id list and the
        // current request context.
        InputInvoiceDealService dealService = new InputInvoiceDealService(RequestContext.get(), Arrays.asList(ids));
        for (DynamicObject row : QueryServiceHelper.query("rim_input_table", "org,invoice_info", new QFilter("id", "in", ids).toArray())) {
            // invoice_info is parsed as a JSON object and saved under the row's org; ids with no
            // matching row are skipped because only the rows found are iterated.
            dealService.saveInvoice(JSONObject.parseObject(row.getString("invoice_info")), row.getLong("org"));
        }
    }
}

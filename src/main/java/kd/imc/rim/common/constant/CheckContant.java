/*
 * Defines check status codes and translates error codes from a check service into product codes,
 * localized messages and configured error entities. convertAisinoErrCode maps an incoming code
 * into the code set that getCheckResultDesc describes; for example "4004" becomes "0316", whose
 * message says the invoice number is empty. getCheckResultDesc loads its text through ResManager,
 * and getCustomErrorCode reads the rim_error_code entity through QueryServiceHelper, so both need
 * the platform runtime. The two status arrays split the four statuses into a failure pair and a
 * success pair.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckContant {

    /**
     * The four status values are split by getFailStatus and getSuccessStatus:
     * CHECK_STATUS_NOT_CHECK ("4") counts with success, while CHECK_STATUS_UNCHECK ("3") counts
     * with failure.
     */
    public static final String CHECK_STATUS_SUCCESS = "1";

    public static final String CHECK_STATUS_FAIL = "2";

    public static final String CHECK_STATUS_UNCHECK = "3";

    public static final String CHECK_STATUS_NOT_CHECK = "4";

    public static final String CHECK_FAIL_CACHE_KEY = "check_fail-";

    /**
     * Builds a new array on each call, so a caller that changes the returned array does not affect
     * other callers.
     */
    public static final String[] getFailStatus() {
        return new String[]{CHECK_STATUS_FAIL, CHECK_STATUS_UNCHECK};
    }

    public static String[] getSuccessStatus() {
        return new String[]{CHECK_STATUS_SUCCESS, CHECK_STATUS_NOT_CHECK};
    }

    public static String convertAisinoErrCode(String errCode) {
        // Null or empty input returns an empty string rather than null.
        if (StringUtils.isEmpty(errCode)) {
            return "";
        }
        // Starting from the input means any code without a case passes through unchanged; for
        // example "1001" stays "1001".
        String prodErrCode = errCode;
        // Several inputs share one target: "4010" and "4011" both become "0314", and "0002"
        // becomes "1001". As a result, after conversion the separate "0002" message in
        // getCheckResultDesc is not reached.
        switch (errCode) {
            case "0002":
                prodErrCode = "1001";
                break;
            case "4000":
                prodErrCode = "1004";
                break;
            case "4001":
                prodErrCode = "1006";
                break;
            case "4004":
                prodErrCode = "0316";
                break;
            case "4002":
                prodErrCode = "0315";
                break;
            case "4009":
                prodErrCode = "0313";
                break;
            case "4010":
            case "4011":
                prodErrCode = "0314";
                break;
            default:
                break;
        }
        return prodErrCode;
    }

    public static String getCheckResultDesc(String checkResult) {
        // A switch on a null String throws NullPointerException, so null is turned into an empty
        // string before the switch.
        if(checkResult == null) {
            return "";
        }
        // Codes that match no case keep this value, so the result is never null.
        String desc = "";
        switch (checkResult) {
            // Each message is loaded with its own resource key from the imc-rim-common project, so
            // the text follows the current language. Some codes share one message, such as "1004"
            // with "3109" and "1002" with "1006".
            case "1004":
            case "3109":
                desc = ResManager.loadKDString("该企业查验次数已用完，请联系管理员", "CheckContant_2", "imc-rim-common", new Object[0]);
                break;
            case "1015":
                desc = ResManager.loadKDString("抱歉，超过5年的发票不可查验！若发票信息有误可编辑保存后再查验", "CheckContant_12", "imc-rim-common", new Object[0]);
                break;
            case "1007":
                desc = ResManager.loadKDString("鉴权失败，请联系管理员确认企业有可用权益", "CheckContant_6", "imc-rim-common", new Object[0]);
                break;
            case "1021":
                desc = ResManager.loadKDString("网络超时", "CheckContant_10", "imc-rim-common", new Object[0]);
                break;
            case "3110":
                desc = ResManager.loadKDString("地区税局发票查验服务暂停，请联系管理员", "CheckContant_11", "imc-rim-common", new Object[0]);
                break;
            case "1002":
            case "1006":
                desc = ResManager.loadKDString("地方税局网络不稳定，请稍后再试", "CheckContant_1", "imc-rim-common", new Object[0]);
                break;
            case "1009":
                desc = ResManager.loadKDString("参数长度不正确", "CheckContant_9", "imc-rim-common", new Object[0]);
                break;
            case "1008":
                desc = ResManager.loadKDString("必传参数不能为空", "CheckContant_8", "imc-rim-common", new Object[0]);
                break;
            case "1005":
                desc = ResManager.loadKDString("发票不规范，请点编辑按钮检查必填字段是否正确", "CheckContant_7", "imc-rim-common", new Object[0]);
                break;
            case "1001":
                desc = ResManager.loadKDString("该发票今日已查验5次，超过税局当日查验次数，请明日再上传", "CheckContant_0", "imc-rim-common", new Object[0]);
                break;
            case "1014":
                desc = ResManager.loadKDString("该发票暂未上传税局底账库，请明天再试", "CheckContant_13", "imc-rim-common", new Object[0]);
                break;
            case "0315":
                desc = ResManager.loadKDString("发票代码不能为空", "CheckContant_17", "imc-rim-common", new Object[0]);
                break;
            case "0316":
                desc = ResManager.loadKDString("发票号码不能为空", "CheckContant_18", "imc-rim-common", new Object[0]);
                break;
            case "0313":
                desc = ResManager.loadKDString("发票日期格式错误", "CheckContant_15", "imc-rim-common", new Object[0]);
                break;
            case "0314":
                desc = ResManager.loadKDString("校验码与不含税金额不能同时为空", "CheckContant_16", "imc-rim-common", new Object[0]);
                break;
            case "0006":
                desc = ResManager.loadKDString("数据不符，请点【编辑】检查*号项与票面是否一致，不一致项可修改后再查验", "CheckContant_4", "imc-rim-common", new Object[0]);
                break;
            case "3999":
                desc = ResManager.loadKDString("税局端口异常，请稍后重新进行查验", "CheckContant_28", "imc-rim-common", new Object[0]);
                break;
            case "4999":
                desc = ResManager.loadKDString("不查验", "CheckContant_29", "imc-rim-common", new Object[0]);
                break;
            case "0005":
                desc = ResManager.loadKDString("请求参数不合法", "CheckContant_3", "imc-rim-common", new Object[0]);
                break;
            case "0009":
                desc = ResManager.loadKDString("所查发票不存在，请联系开票方确认", "CheckContant_5", "imc-rim-common", new Object[0]);
                break;
            case "0301":
                desc = ResManager.loadKDString("查验服务异常，请联系管理员", "CheckContant_14", "imc-rim-common", new Object[0]);
                break;
            case "0001":
                desc = ResManager.loadKDString("该应用没有查验权限", "CheckContant_19", "imc-rim-common", new Object[0]);
                break;
            case "0002":
                desc = ResManager.loadKDString("该应用查验权限过期", "CheckContant_20", "imc-rim-common", new Object[0]);
                break;
            case "1132":
                desc = ResManager.loadKDString("调用接口服务错误，请稍后再试", "CheckContant_21", "imc-rim-common", new Object[0]);
                break;
            case "4003":
                desc = ResManager.loadKDString("发票代码长度只能为12或者10", "CheckContant_22", "imc-rim-common", new Object[0]);
                break;

            case "4005":
                desc = ResManager.loadKDString("发票号码长度只能为8", "CheckContant_23", "imc-rim-common", new Object[0]);
                break;

            case "4006":
                desc = ResManager.loadKDString("发票类型不能为空", "CheckContant_24", "imc-rim-common", new Object[0]);
                break;

            case "4012":
                desc = ResManager.loadKDString("校验码长度必须为6", "CheckContant_27", "imc-rim-common", new Object[0]);
                break;
            case "4007":
                desc = ResManager.loadKDString("发票类型内容错误", "CheckContant_25", "imc-rim-common", new Object[0]);
                break;
            case "4008":
                desc = ResManager.loadKDString("开票日期不能为空", "CheckContant_26", "imc-rim-common", new Object[0]);
                break;
            case "1022":
                desc = ResManager.loadKDString("查验请求超时，请稍后再试", "CheckContant_30", "imc-rim-common", new Object[0]);
                break;
            case "A0201":
                desc = ResManager.loadKDString("非法的客户ID，请联系管理员", "CheckContant_31", "imc-rim-common", new Object[0]);
                break;
            default:
                break;
        }
        return desc;
    }

    /**
     * 通过筛查验平台错误码获取自定义错误码实体
     *
     * @param errCode 筛查验平台错误码
     * @return 自定义错误码实体
     */
    public static ErrorCode getCustomErrorCode(String errCode) {
        // A null or blank code skips the query and returns null.
        if (StringUtils.isNotBlank(errCode)) {
            QFilter filter1 = new QFilter("interface", "=", "check");
            QFilter filter2 = new QFilter("out_code", "=", errCode);
            // The query matches only rows whose interface is "check" and whose out_code equals the
            // given code, and it reads just the two fields used below.
            DynamicObject obj = QueryServiceHelper.queryOne("rim_error_code", "rim_code,rim_desc", new QFilter[]{filter1, filter2});
            if (obj != null) {
                // The stored rim_code becomes the ErrorCode code and rim_desc becomes its message.
                return new ErrorCode(obj.getString("rim_code"), obj.getString("rim_desc"));
            }
        }
        // Null stands for no mapping, both for blank input and for codes that have no matching
        // row.
        return null;
    }
}

/*
 * Gathers the fixed codes used around invoice download (data types, sync, handle and gov statuses,
 * cache keys, lock prefixes) plus a few static helpers. The helpers map an access-side invoice
 * type string to internal codes, with 85, 86 and 87 handled here before falling back to
 * InputInvoiceTypeEnum. Others test whether a status permits manual re-download, read a page size
 * from the rim_deduction config, and decide from the rim_down_async config whether a tax number
 * downloads asynchronously. Nothing is stored beyond the constants.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

public class InvoiceDownloadConstant {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownloadConstant.class);

    /**
     * The tip text is fetched through ResManager once, when the class initialises, and kept for
     * the life of the class rather than reloaded per use.
     */
    public static final String SHOW_TIPS1 = getSHOW_TIPS1();
    /**
     * 纳税人名称与纳税人识别号
     */
    public static final String TAXPAYERNAME = "tax_name";

    public static final String TAXPAYERNO = "tax_no";

    /**
     * 查询条件抵扣勾选(1：进项,2：销项)
     */
    public static final String DATA_TYPE_INPUT = "1";
    public static final String DATA_TYPE_OUTPUT = "2";

    /**
     * Values here overlap other groups: "3" is both DATA_TYPE_HEADER and DATA_TYPE_INPUTTABLE, so
     * a bare value cannot tell which group it came from.
     */
    public static final String DATA_TYPE_HEADER = "3";
    public static final String DATA_TYPE_INPUT_INCREMENT = "4";
    public static final String DATA_TYPE_OUTPUT_INCREMENT = "5";

    public static final String DATA_TYPE_INPUT_INIT = "6";
    public static final String DATA_TYPE_INPUT_DOWN_FILE = "7";
    public static final String DATA_TYPE_OUTPUT_DOWN_FILE = "8";

    /**
     * 进销项类型（进项发票表头）
     */
    public static final String DATA_TYPE_INPUTTABLE = "3";

    /**
     * 同步状态
     */
    public static final String SYNC_STATUS_YES = "1";
    public static final String SYNC_STATUS_NO = "2";
    public static final String SYNC_STATUS_FAIL = "0";

    /**
     * 下载参数：下载类型
     */
    public static final String DATA_TYPE_HEAD = "1";
    public static final String DATA_TYPE_LACK = "2";
    public static final String DATA_TYPE_COMPLETE = "3";
    public static final String DATA_TYPE_FILE = "4";

    public static final String INVOICE_HEAD_CACHE_KEY = "invoice_head_down_cache";
    public static final String INVOICE_FULL_CACHE_KEY = "invoice_full_down_cache";
    public static final String INVOICE_FULL_RPA_CACHE_KEY = "invoice_full_down_rpa_cache";
    //初始化购方数据
    public static final String INVOICE_FULL_INIT_CACHE_KEY = "invoice_down_init_cache";

    public static final String ASYNC_DEDUCT_CACHE_KEY = "async_deduct_cache";

    public static final String INVOICE_INCREMENT_CACHE_KEY = "invoice_increment_down_cache";

    /**
     * 单据号前缀
     */
    public static final String DOWN_BATCH_PREFIX = "DOWN";

    /**
     * 下载单据类型
     */
    public static final String DOWN_TYPE_HEAD = "head";
    public static final String DOWN_TYPE_TAXPERIOD = "taxperiod";
    public static final String DOWN_TYPE_INOUTPUT = "in_output";

    public static final String DOWN_TYPE_INPUT_INIT_APPLY = "input_init_apply";
    public static final String DOWN_TYPE_INPUT_INIT = "input_init_down";

    public static final String DOWN_TYPE_INVOICE_FILE_DOWN = "invoice_file_down";

    /**
     * Kept as one semicolon-separated string of five values; nothing in this class splits or
     * checks it.
     */
    public static final String DEFAULT_DOWN_FREQUENCY = "5;10;15;20;26";
    public static final String DOWN_CHECK_CONFIG_KEY = "down_check_config_key";

    public static final String DOWN_CONFIG_ORG_TAXNO_KEY = "down_org_taxno_key";
    public static final String DOWN_FILE_TAXNO_KEY = "down_file_taxno_key";

    /**
     * 并发锁key
     */
    public static final String DOWN_INVOICE_LOCK = "rim.collectinvoicedata-";
    public static final String APPLY_INVOICE_LOCK = "InvoiceDownApplyLock-";
    public static final String RPA_ACCOUNT_LOCK = "rim.account-";

    public static final String DOWN_LOGIN_LOCK = "e_down_login_";

    /**
     * 数据更新处理状态：成功
     */
    public static final String HANDLE_STATUS_SUCC = "1";
    /**
     * 数据更新处理状态：待校验完成
     */
    public static final String HANDLE_STATUS_UNCHECK = "2";
    /**
     * 数据更新处理状态：待重新申请
     */
    public static final String HANDLE_STATUS_OVERDUE = "3";
    /**
     * 数据更新处理状态：测试阶段下载已扣发票
     */
    public static final String HANDLE_STATUS_LESS_DEDUCT = "4";
    /**
     * 数据更新处理状态：仅补充进销项发票
     */
    public static final String HANDLE_STATUS_INOUT_DOWN = "5";
    /**
     * 数据更新处理状态：UKey伪校验异常
     */
    public static final String HANDLE_STATUS_CHECK_FAIL = "6";

    /**
     * 校验完成，可以下载发票pdf和xml文件
     */
    public static final String HANDLE_STATUS_INVOICE_FILE_DOWN = "7";

    /**
     * No gov status uses "4" in this group.
     */
    public static final String GOV_STATUS_SUCC = "1";
    public static final String GOV_STATUS_INOUT_UNFINISH = "2";
    public static final String GOV_STATUS_HEADER_SUCC = "3";
    public static final String GOV_STATUS_INOUT_FAIL = "5";
    public static final String GOV_STATUS_INOUT_HANDLING = "6";
    public static final String GOV_STATUS_INOUT_APPLY_FAIL = "7";
    public static final String GOV_STATUS_INOUT_DOWNLOAD = "8";

    public static final String GOV_STATUS_INOUT_NON_INVOICE = "9";

    /**
     * Description：获取未配置纳税人信息时的提示语
     */
    private static String getSHOW_TIPS1() {
        return ResManager.loadKDString("当前组织没有配置对应的纳税人识别号或名称", "InvoiceDownloadConstant_0", "imc-rim-common",
                new Object[0]);
    }

    /**
     * Holds gov statuses "2", "3" and "8" in that order.
     */
    public static final String[] UPDATE_STATUS = {GOV_STATUS_INOUT_UNFINISH, GOV_STATUS_HEADER_SUCC, GOV_STATUS_INOUT_DOWNLOAD};

    /**
     * 允许手工补充下载来票
     */
    public static final String[] ALLOW_DOWN_STATUS = {GOV_STATUS_INOUT_UNFINISH, HANDLE_STATUS_CHECK_FAIL};

    /**
     * Description：允许手工重试，补票才放开
     */
    public static boolean isAllowDownStatus(String status) {
        // A new list view of the array is built on each call and matched with equals, so "2" or
        // "6" gives true while "3" or null gives false.
        return Arrays.asList(ALLOW_DOWN_STATUS).contains(status);
    }

    /**
     * 从扣税配置中获取 pageSize
     */
    public static int getPageSizeFromConfig(int initPage, String configKey) {
        // Only the config group is fixed here; the caller's initial page and key are passed
        // through unchanged.
        return RimConfigUtils.getPageSizeFromConfig(initPage, "rim_deduction", configKey);
    }

    /**
     * 如果接入方报账类型为电子纸质发票，需要特殊处理
     */
    public static long getInvoiceTypeByAwsType(String awsType) {
        // Example: "86" returns the ORDINARY_PAPER code without consulting the enum lookup; any
        // other value, including null, falls through to
        // InputInvoiceTypeEnum.getInvoiceTypeByAwsType.
        if ("85".equals(awsType)) {
            //电子纸质发票（增值税专用发票）
            return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        } else if ("86".equals(awsType)) {
            //电子纸质发票 （普通发票）
            return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
        } else if ("87".equals(awsType)) {
            //电子纸质发票（机动车发票）
            return InputInvoiceTypeEnum.MOTOR_INVOICE.getCode();
        }
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
    }

    public static boolean isElectricPaper(String awsType) {
        // True only for the exact strings "85", "86" and "87"; null gives false because the
        // literal is the receiver of equals.
        return "85".equals(awsType) || "86".equals(awsType) || "87".equals(awsType);
    }


    /**
     * 如果接入方报账类型为电子纸质发票，需要特殊处理
     */
    public static String getLqTypeByAwsType(String awsType) {
        // Example: "87" comes back as "87" unchanged, while every other value is converted by
        // InputInvoiceTypeEnum.getLqInvoiceType.
        if (isElectricPaper(awsType)) {
            //电子纸质发票 85,86,87 直接返回
            return awsType;
        }
        return InputInvoiceTypeEnum.getLqInvoiceType(awsType);
    }

    /**
     * 判断是否走异步下载功能
     */
    public static boolean isAsyncDown(String taxNo) {
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_down_async");
        // An empty or absent config map, or an empty tax number, turns async download off before
        // any key is read.
        if (ObjectUtils.isEmpty(downAsyncMap) || ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        String allAsync = downAsyncMap.get("all_taxno");
        String taxNoAsync = downAsyncMap.get(taxNo);
        String batchTaxNos = downAsyncMap.get("taxnos");
        // Any one of three switches enables it: the tax number found by StringUtils.contains in
        // the "taxnos" entry, "all_taxno" set to "1", or an entry keyed by the tax number itself
        // set to "1"; a missing key yields null, which never equals "1".
        return (StringUtils.contains(batchTaxNos, taxNo)) || ("1".equals(allAsync)) || ("1".equals(taxNoAsync));
    }
}

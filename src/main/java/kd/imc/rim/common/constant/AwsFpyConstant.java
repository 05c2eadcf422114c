/*
 * Maps a message type to the request path of the invoice-cloud endpoint it is sent to. The map is
 * filled once in the static block and read through getUrl. NewEtaxDeductService reads the
 * msg_shuipan path directly to set request_path on its synchronous query.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 发票云接口：消息类型 -> 接口路径；走影像处理接口的消息类型 -> 事件类型
 */
public class AwsFpyConstant {

    /**
     * Keys are message types such as fpdk_queryInvoices and values are request paths under /m3.
     * Both maps are written only in the static initializer, so reads after class loading need no
     * locking.
     */
    private static final Map<String, String> URLS = new HashMap<>();

    private static final Map<String, String> EVENT_TYPES = new HashMap<>();

    static {
        // 发票查验
        URLS.put("aws_check", "/m3/bill/check/invoice");
        // 抵扣：税期、统计表、发票查询（抵扣状态、增量表头、回执）
        URLS.put("fpdk_getTaxPeriod", "/m3/fpdk/getTaxPeriod");
        URLS.put("fpdk_getStatisticTable", "/m3/fpdk/getStatisticTable");
        URLS.put("fpdk_queryInvoices", "/m3/fpdk/queryInvoices");
        // 进销项全量发票申请与下载
        URLS.put("fpdk_downloadInvoicesApply", "/m3/fpdk/downloadInvoices/apply");
        URLS.put("fpdk_downloadInvoicesQuery", "/m3/fpdk/downloadInvoices/query");
        URLS.put("new_fpdk_fullInvoiceDownloadApply", "/m3/fpdk/new/fullInvoiceDownload/apply");
        URLS.put("new_fpdk_fullInvoiceDownloadQuery", "/m3/fpdk/new/fullInvoiceDownload/query");
        URLS.put("new_fpdk_inputDownloadFileApply", "/m3/fpdk/new/inputDownloadFile/apply");
        URLS.put("new_fpdk_inputDownloadFileQuery", "/m3/fpdk/new/inputDownloadFile/query");
        // 水盘按条件同步查询发票
        URLS.put("msg_shuipan", "/m3/fpdk/shuipan/invoices");
        // 电子税务局客户端登录（经全电推送通道）
        URLS.put("etax_client_login", "/m3/fpdk/etax/login");
    }

    /**
     * Returns null for a message type with no entry, such as a misspelt key. A null msgType also
     * gives null, because HashMap accepts a null key.
     */
    public static String getUrl(String msgType) {
        return URLS.get(msgType);
    }

    public static String getEventType(String msgType) {
        return EVENT_TYPES.get(msgType);
    }
}

package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 发票云接口：消息类型 -> 接口路径；走影像处理接口的消息类型 -> 事件类型
 */
public class AwsFpyConstant {

    private static final Map<String, String> URLS = new HashMap<>();

    private static final Map<String, String> EVENT_TYPES = new HashMap<>();

    static {
        // 发票查验
        URLS.put("aws_check", "/m3/bill/check/invoice");
    }

    public static String getUrl(String msgType) {
        return URLS.get(msgType);
    }

    public static String getEventType(String msgType) {
        return EVENT_TYPES.get(msgType);
    }
}

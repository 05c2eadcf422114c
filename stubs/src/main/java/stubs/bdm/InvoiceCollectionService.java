// Stand-in for the other application's invoice collection service on the direct tax channel: batch download applies give task numbers.
package stubs.bdm;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import stubs.cloud.CloudServer;
import stubs.cloud.TaxData;

public class InvoiceCollectionService {

    /**
     * PLFPXZSQ (nsrsbh, kprqq, kprqz as yyyyMMdd, fplx, sjlx 1 in / 2 out) gives lsh; PLHGJKSXZSQ (nsrsbh, tfrqq,
     * tfrqz) gives pclsh. The task keeps the request.
     */
    public JSONObject send(JSONObject param) {
        String apiType = param.getString("api_type");
        if ("PLFPXZSQ".equals(apiType)) {
            String sjlx = param.getString("sjlx");
            return apply(param, days(param.getString("kprqq"), param.getString("kprqz"))
                    && StringUtils.isNotEmpty(param.getString("fplx")) && ("1".equals(sjlx) || "2".equals(sjlx)), "lsh");
        } else if ("PLHGJKSXZSQ".equals(apiType)) {
            return apply(param, days(param.getString("tfrqq"), param.getString("tfrqz")), "pclsh");
        }
        return CloudServer.result("0005", "不支持的接口类型:" + apiType);
    }

    private static boolean days(String begin, String end) {
        return begin != null && end != null && begin.matches("\\d{8}") && end.matches("\\d{8}") && begin.compareTo(end) <= 0;
    }

    /** A task for a valid request of a tax number, its number under taskKey; else a parameter error. */
    static JSONObject apply(JSONObject param, boolean valid, String taskKey) {
        if (!valid || StringUtils.isEmpty(param.getString("nsrsbh"))) {
            return CloudServer.result("2002", "参数错误");
        }
        JSONObject answer = CloudServer.result("0000", "成功");
        JSONObject data = new JSONObject();
        data.put(taskKey, TaxData.newTask((JSONObject) param.clone()));
        answer.put("data", data);
        return answer;
    }
}

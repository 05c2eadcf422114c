/*
 * Declares invoice checking and gives implementers shared helpers for a result cache in
 * rim_check_cache, keyed by service name, trimmed invoice code and invoice number. An
 * implementation can read a cached JSON result with getReultFormDb and rebuild a CheckParam from
 * it. It can then confirm with compareParam that the request matches before reusing the result,
 * and store new results with saveReultToDb.
 */
package kd.imc.rim.common.invoice.checknew;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 发票查验服务；查验结果按发票代码、号码缓存在 rim_check_cache 中
 */
public interface CheckService {

    String CACHE_ENTITY = "rim_check_cache";

    CheckResult checkInvoice(CheckParam checkParam);

    /**
     * 取该服务缓存的查验结果，没有时为 null
     */
    default JSONObject getReultFormDb(CheckParam checkParam, String serviceName) {
        // The code is trimmed to empty here and on save, so a request with a null code finds rows
        // saved with a null code.
        QFilter filter = new QFilter("service_name", "=", serviceName)
                .and("invoice_code", "=", StringUtils.trimToEmpty(checkParam.getInvoiceCode()))
                .and("invoice_no", "=", checkParam.getInvoiceNo());
        DynamicObject row = QueryServiceHelper.queryOne(CACHE_ENTITY, "result", filter.toArray());
        return row == null ? null : JSONObject.parseObject(row.getString("result"));
    }

    default void saveReultToDb(CheckParam checkParam, JSONObject result, String serviceName) {
        // Each call inserts a new row built from a fresh object. It does not look up or replace an
        // existing row with the same key.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CACHE_ENTITY);
        row.set("service_name", serviceName);
        row.set("invoice_code", StringUtils.trimToEmpty(checkParam.getInvoiceCode()));
        row.set("invoice_no", checkParam.getInvoiceNo());
        row.set("result", result.toJSONString());
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * 请求参数与缓存数据重建的参数比较：请求给出的开票日期（按天）、金额、校验码（后六位）须一致
     */
    default boolean compareParam(CheckParam param, CheckParam cached) {
        // Each field is compared only when the request supplies it, so a request with just code
        // and number matches any cached entry. Dates compare as formatted strings, so two times on
        // the same day count as equal.
        if (param.getInvoiceDate() != null
                && !DateUtils.format(param.getInvoiceDate()).equals(DateUtils.format(cached.getInvoiceDate()))) {
            return false;
        }
        if (param.getAmount() != null
                && (cached.getAmount() == null || param.getAmount().compareTo(cached.getAmount()) != 0)) {
            return false;
        }
        return StringUtils.isEmpty(param.getCheckCode())
                || lastSix(param.getCheckCode()).equals(lastSix(cached.getCheckCode()));
    }

    static String lastSix(String checkCode) {
        String code = StringUtils.trimToEmpty(checkCode);
        // Example: a 20-character code 12345678901234567890 gives 567890. Codes of six characters
        // or fewer are compared whole, and null counts as empty.
        return code.length() > 6 ? code.substring(code.length() - 6) : code;
    }
}

/*
 * Channel that posts each message under the tenant tied to the body's taxNo. It replaces the two
 * full-download message types with the new_fpdk ones and adds a synchronous conditional query.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 新电子税务局抵扣通道：以税号的数电租户请求，同步下载经全电推送通道
 */
public class NewEtaxDeductService extends DeductService {

    public NewEtaxDeductService(Long orgId) {
        super(orgId);
    }

    @Override
    protected JSONObject post(String msgType, JSONObject body) {
        // The tenant key is read from body.taxNo, so every body sent through this channel must
        // carry taxNo.
        return AwsFpyService.newInstance().postAppJsonByTenant(msgType, orgId, body, body.getString("taxNo"));
    }

    @Override
    public JSONObject applyFullInvoice(JSONObject requestMap) {
        return post("new_fpdk_fullInvoiceDownloadApply", requestMap);
    }

    @Override
    public JSONObject downFullInvoice(JSONObject param) {
        return post("new_fpdk_fullInvoiceDownloadQuery", param);
    }

    /**
     * 按条件（searchOpt）同步查询发票
     */
    public JSONObject downFullInvoiceSync(JSONObject param) {
        // The clone keeps request_path off the caller's param. The query goes through
        // allEPostAppJson rather than post, so a subclass that overrides post does not change this
        // path.
        JSONObject body = param.clone();
        body.put("request_path", AwsFpyConstant.getUrl("msg_shuipan"));
        return AwsFpyService.newInstance().allEPostAppJson(orgId, param.getString("taxNo"), body);
    }
}

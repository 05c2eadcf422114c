/*
 * Channel that inherits the new full-download apply message and the synchronous query. It posts
 * every message type encrypted with the organisation id instead of the parent's tenant routing,
 * and downloads through msg_shuipan.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 水盘新接口抵扣通道：以组织的发票云配置加密请求，下载按条件同步查询
 */
public class ShuipanNewDeductService extends NewEtaxDeductService {

    public ShuipanNewDeductService(Long orgId) {
        super(orgId);
    }

    @Override
    protected JSONObject post(String msgType, JSONObject body) {
        return AwsFpyService.newInstance().postEncryptAppJson(msgType, orgId, body);
    }

    @Override
    public JSONObject downFullInvoice(JSONObject param) {
        // Because post is overridden, this request is also encrypted and is not routed by taxNo.
        return post("msg_shuipan", param);
    }
}

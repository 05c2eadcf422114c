/*
 * Default channel. Every message type is posted as app JSON through AwsFpyService with the
 * organisation id, and all message types inherited from DeductService are kept unchanged.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AwsFpyService;

/**
 * 航天信息抵扣通道：以组织的发票云配置请求
 */
public class HolytaxDeductService extends DeductService {

    public HolytaxDeductService(Long orgId) {
        super(orgId);
    }

    @Override
    protected JSONObject post(String msgType, JSONObject body) {
        return AwsFpyService.newInstance().postAppJson(msgType, orgId, body);
    }
}

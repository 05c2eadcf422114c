/*
 * Synchronous variant of the new e-tax in/out invoice download. It uses the same off switch
 * (category 4). When the login flag is not set it logs the e-tax client in first, then fetches the
 * page through the synchronous full-invoice download of NewEtaxDeductService.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DeductionUtils;

/**
 * 新平台同步下载进销项发票
 * 
 */
public class NewEtaxInOutInvoiceSyncDownServiceImpl extends ShuipanNewInOutInvoiceDownServiceImpl {

    public NewEtaxInOutInvoiceSyncDownServiceImpl(boolean isJksb) {
        super(isJksb);
    }

    @Override
    public boolean checkOffFlag(String taxNo) {
        return checkOffFlag("4", taxNo);
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject param, Long orgId) {
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("请确认当前企业税号软证书配置是否正确", "NewEtaxInOutInvoiceDownServiceImpl_3", "imc-rim-common"));
        }
        // When the login flag is not set, the client is logged in before each page. A failed login
        // result is returned as is, so the caller handles it like a failed download.
        if (!this.login) {
            // 登录
            JSONObject loginResult = DeductionUtils.eTaxClientLogin(orgId, taxNo);
            if (!ResultContant.isSuccess(loginResult)) {
                return loginResult;
            }
        }
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.downFullInvoiceSync(param);
    }

}

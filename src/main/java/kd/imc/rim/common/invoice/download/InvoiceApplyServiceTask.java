/*
 * Starts deduction-status apply work for one tax number, described by a JSON object with configId,
 * orgId, taxNo and begin. It loads the rim_down_init config and splits the time from begin into
 * month groups with DateUtils.getMonthGroup. For the input/output case those groups go to
 * divideObject of the regular apply service, and for the init case to divideObject of the init
 * apply service. It returns false when the JSON, the config or its output_download is empty, and
 * otherwise true.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.compress.utils.Lists;

public class InvoiceApplyServiceTask implements Callable<Boolean> {
    private static Log LOGGER = LogFactory.getLog(InvoiceApplyServiceTask.class);

    private JSONObject taxJson;

    public InvoiceApplyServiceTask(JSONObject taxJson) {
        this.taxJson = taxJson;
    }

    @Override
    public Boolean call() throws Exception {
        if (ObjectUtils.isEmpty(taxJson)) {
            return false;
        }
        DynamicObject downInit = BusinessDataServiceHelper.loadSingle(taxJson.get("configId"), "rim_down_init");
        if (ObjectUtils.isEmpty(downInit)) {
            return false;
        }
        String outputDownload = downInit.getString("output_download");
        if(StringUtils.isEmpty(outputDownload)){
            return false;
        }

        Long orgId = taxJson.getLong("orgId");
        String taxNo = taxJson.getString("taxNo");
        Date begin=taxJson.getDate("begin");
        List<Map<String, Date>> initDateList = Lists.newArrayList();
        // Without a begin date the list stays empty, and divideObject receives no periods.
        if(begin!=null){
            DateUtils.getMonthGroup(begin,initDateList);
        }
        //抵扣状态请求
        if(StringUtils.contains(outputDownload,InvoiceDownloadConstant.DATA_TYPE_INPUT)||StringUtils.contains(outputDownload,InvoiceDownloadConstant.DATA_TYPE_OUTPUT)){
            InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
            applyService.divideObject(downInit, orgId, taxNo,initDateList);
        }

        //发票初始化抵扣状态
        if(StringUtils.contains(outputDownload,InvoiceDownloadConstant.DATA_TYPE_INPUT_INIT)) {
            InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForInitApply(taxNo);
            // Only tax numbers whose dk type is "5" get an init apply service, and others skip the
            // init step but still return true.
            if (applyService == null) {
                return true;
            }
            applyService.divideObject(downInit, orgId, taxNo, initDateList);
        }
        return true;
    }


}

/*
 * Verifies an invoice through the AWS check endpoint, reusing a stored result when getReultFormDb
 * finds one. AwsFpyService is called only on a miss, and a fresh successful response is saved back
 * with saveReultToDb. A stored result is used only if checkCache finds its key fields consistent
 * with the request; otherwise errcode 1005 is returned with no data. Successful data has its AWS
 * invoice type mapped to the internal code, air e-ticket legs flattened by dealAirEleInfo, and is
 * converted into an entity by ConvertFieldUtil.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AwsFpyService;

public class AwsCheckService implements CheckService {

    private static Log logger = LogFactory.getLog(AwsCheckService.class);

    @Override
    public CheckResult checkInvoice(CheckParam checkParam) {
        CheckResult finalResult = new CheckResult();

        //截取校验码后六位
        String checkCode = checkParam.getCheckCode();
        // This changes the caller's CheckParam, and the lookup and remote call both use the
        // trimmed code. For example, "1234567890" becomes "567890", while codes of six characters
        // or fewer are left as they are.
        if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
            checkParam.setCheckCode(checkCode.substring(checkCode.length() - 6));
        }
        // The cache flag decides two things later: whether a consistency check is needed, and
        // whether the result should be saved.
        boolean cache = true;
        JSONObject result = getReultFormDb(checkParam, "AwsCheckService");
        if (result == null) {
            cache = false;
            result = AwsFpyService.newInstance().postCheckInvoice("aws_check", checkParam);
        }
        logger.info("aws查验接口返回结果：" + result);

        // 构建返回信息
        StringBuilder description = new StringBuilder();

        // On failure the remote description is wrapped in the localized failure message; on
        // success it is passed through unchanged.
        if (!ResultContant.isSuccess(result)) {
            String msg = String.format(ResManager.loadKDString("查验失败%1$s","AwsCheckService_0","imc-rim-common"), result.getString("description")) ;
            description.append(msg);
        } else {
            description.append(result.getString("description"));
        }

        // errcode is copied whether or not the call succeeded.
        finalResult.setErrcode(result.getString("errcode"));
        finalResult.setDescription(description.toString());

        // Data is set only for a success that carries a data object; otherwise the result holds
        // just errcode and description.
        if (ResultContant.isSuccess(result) && null != result.get("data")) {
            JSONObject checkResult = result.getJSONObject("data");
            // 检验返回的发票信息与传入的票面信息必填字段是否一致,若不一致则返回不规范发票异常
            if (cache && !checkCache(checkParam, checkResult)) {
                finalResult.setErrcode("1005");
                finalResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确","AwsCheckService_1","imc-rim-common"));
                return finalResult;
            }
            // Only fresh responses are saved, so a cached hit is never written again.
            if (!cache) {
                saveReultToDb(checkParam, result, "AwsCheckService");
            }
            //兼容
            checkResult.put("snapshotUrl", "");
            checkResult.put("kdcloudUrl", "");
            checkResult.put("downloadUrl", "");
            //处理发票类型映射
            String awsInvoiceType = checkResult.getString("invoiceType");
            // The AWS type string is replaced in place by the internal Long code, which the
            // air-ticket branch and the conversion below both depend on.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
            checkResult.put("invoiceType", invoiceType);
            // 处理机票特有字段数据
            if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                //处理机票信息字段
                dealAirEleInfo(checkResult);
            }
            //数据转换
            String itemsKey = "items";
            Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, checkResult, itemsKey);
            finalResult.setData(entity);
        }
        return finalResult;
    }

    /**
     * 处理电子机票，将明细里面的信息转到主信息中
     * 出发地和目的地特殊处理，如果存在多个航程，则：
     * 出发地为第一个航程的出发地
     * 目的地为最后一个航程的目的地。
     */
    private void dealAirEleInfo(JSONObject checkResult) {
        // Example with legs A→B, B→C, C→D: the top level takes the first leg's fields (departure
        // A, destination B), and destination is then overwritten with D. For a round trip A→B, B→A
        // the last destination equals the first departure, so destination stays B.
        JSONArray items = checkResult.getJSONArray("items");
        if (items != null && !items.isEmpty()) {
            JSONObject info = items.getJSONObject(0);
            // putAll overwrites any top-level key that has the same name as a key in the first
            // item.
            checkResult.putAll(info);
            checkResult.put("invoiceDate", info.getDate("invoiceDate"));
            String firstplaceOfDeparture = info.getString("placeOfDeparture");
            if (items.size() > 1) {
                JSONObject lastinfo = items.getJSONObject(items.size() - 1);
                String lastdestination = lastinfo.getString("destination");
                if (StringUtils.isNotEmpty(lastdestination) && !lastdestination.equals(firstplaceOfDeparture)) {
                    checkResult.put("destination", lastdestination);
                }
            }
        }
        // issueDate is normalised to a Date even when there are no items.
        checkResult.put("issueDate", checkResult.getDate("issueDate"));
    }

    /**
     * Rebuilds a CheckParam from the returned invoice and compares it with the request through
     * compareParam. A false result means the stored data does not match what the caller entered.
     */
    private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
        String checkCode = invoiceInfo.getString("checkCode");
        Date invoiceDate = invoiceInfo.getDate("invoiceDate");
        //发票类型
        Long type = checkParam.getInvoiceType();
        // The request's type is mapped with the same AWS mapping used on the response, so both
        // sides use internal codes.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type + "");
        boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType);
        boolean isElectric = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType);
        BigDecimal amount;
        // Used-car and electronic types are compared on totalAmount, while all other types are
        // compared on amount.
        if (isUsedCar || isElectric) {
            amount = invoiceInfo.getBigDecimal("totalAmount");
        } else {
            amount = invoiceInfo.getBigDecimal("amount");
        }
        // Air and train e-tickets carry their date in issueDate, so that field replaces
        // invoiceDate.
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            invoiceDate = invoiceInfo.getDate("issueDate");
        }
        // Code, number and type come from the request itself, so only the date, amount and check
        // code can cause a mismatch.
        CheckParam newCheckParam = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(),
                checkParam.getInvoiceType(), invoiceDate, amount, checkCode, null);
        return compareParam(checkParam, newCheckParam);
    }
}

/*
 * Asks the tax service, through a dispatched business service, for the invoices that changed on
 * one day for one taxpayer, and records each request as a rim_down_log row. call() builds one
 * request per invoice type for the input-increment data type, dated a configured number of days
 * before today. send() skips a day that already has a log, calls the service and hands the answer
 * to saveResult(). saveResult() creates or updates the log, decodes page 1 from Base64 plus GZip,
 * stores its invoices through the inherited InvoiceDownService methods, and then fetches the other
 * pages with downSurplusInvoice(). invoiceDown() runs the same path again for an existing log.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.file.utils.CompressHelper;

import org.apache.commons.collections.CollectionUtils;

public class LqIncrementDownResultDealTask extends InvoiceDownService implements Callable<JSONObject> {

    private static final Log LOGGER = LogFactory.getLog(LqIncrementDownResultDealTask.class);
    private RequestContext rc;
    /**
     * Tax number and organization id joined as taxNo-org. The org part must parse as a long when a
     * log is saved.
     */
    private String taxNoOrg;
    private List<String> invoiceTypes;
    /**
     * Data types to request, keyed by tax number. call() uses only the input-increment entries.
     */
    private Map<String, List<String>> inoutMap;

    /**
     * Serves callers that only need invoiceDown(), which reads none of the fields.
     */
    public LqIncrementDownResultDealTask() {
    }

    public LqIncrementDownResultDealTask(RequestContext rc, String taxNoOrg, List<String> invoiceTypes, Map<String, List<String>> inoutMap) {
        this.rc = rc;
        this.taxNoOrg = taxNoOrg;
        this.invoiceTypes = invoiceTypes;
        this.inoutMap = inoutMap;
    }


    @Override
    public JSONObject call() throws Exception {
        RequestContext.copyAndSet(rc);
        if (StringUtils.isEmpty(taxNoOrg)) {
            return new JSONObject();
        }
        Date nowDate = new Date();
        // The request day is today minus this many days, formatted as yyyyMMdd. For example, 4
        // gives the day four days before today.
        int days = InvoiceDownloadConstant.getPageSizeFromConfig(4, "lq_increment_down_days");
        String date = DateUtils.format(DateUtils.addDay(nowDate, -days),
                "yyyyMMdd");

        //循环调用 查询增量发票
        String taxNo = taxNoOrg.split("-")[0];
        // taxNoOrg must contain a hyphen, or this index throws. Anything after a second hyphen is
        // dropped.
        String org = taxNoOrg.split("-")[1];
        // inoutMap must hold an entry for this tax number, or the stream below fails on null.
        List<String> inoutList = inoutMap.get(taxNo);
        for (String type : invoiceTypes) {
            JSONObject param = new JSONObject();
            param.put("gjrq", date);
            param.put("nsrsbh", taxNo);
            Long invoiceTypeByAwsType = InvoiceDownloadConstant.getInvoiceTypeByAwsType(type);
            // Customs payment documents (HGJKS) use their own api_type and send no fplx. Other
            // types need a mapped lq type, or they are skipped with no request.
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeByAwsType)) {
                param.put("api_type", "CXZLXZHGJKSXX");
            } else {
                String lqType = InvoiceDownloadConstant.getLqTypeByAwsType(type);
                if (StringUtils.isEmpty(lqType)) {
                    continue;
                }
                param.put("fplx", lqType);
                param.put("api_type", "CXZLXZFPXX");
            }
            // Only input-increment entries pass, so output data types never reach send() from
            // here. A duplicate entry sends the same request twice.
            List<String> collect = inoutList.stream().filter(f -> f.equals(InvoiceDownloadConstant.DATA_TYPE_INPUT_INCREMENT)).collect(Collectors.toList());
            for (String inout : collect) {
                // An empty packageno asks for the first package. Later pages are requested by
                // number in downSurplusInvoice().
                param.put("packageno", "");
                send(param, org, invoiceTypeByAwsType, type, inout, null);
            }


        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 查询 增量
     */
    private JSONObject send(JSONObject param, String org, Long invoiceType, String awsType, String inout, DynamicObject dynamicObject) {
        // Output increment is answered with an empty object and no service call, so nothing is
        // logged for it.
        if (InvoiceDownloadConstant.DATA_TYPE_OUTPUT_INCREMENT.equals(inout)) {
            return new JSONObject();
        }
        // sjlx is "1" for input increment and "2" for any other data type that gets this far.
        param.put("sjlx", InvoiceDownloadConstant.DATA_TYPE_INPUT_INCREMENT.equals(inout) ? "1" : "2");

        // Only the new-request path from call() checks for duplicates. A log with the same data
        // type, tax number, type and start day means that day was already requested, so no second
        // request or log is made. invoiceDown() passes its log and skips this check.
        if (dynamicObject == null) {
            QFilter qFilter = new QFilter("inout", "=", inout)
                    .and("tax_no", "=", param.getString("nsrsbh"))
                    .and("aws_invoice_type", "=", awsType)
                    .and("invoice_startdate", "=", param.getDate("gjrq"))
                    .and("invoice_type", "=", invoiceType);
            DynamicObject downLog = QueryServiceHelper.queryOne("rim_down_log", "id", qFilter.toArray());
            if (downLog != null) {
                return new JSONObject();
            }
        }
        JSONObject result = invokeService(param);
        LOGGER.info("乐企-查询增量发票结果：{}", result);
        return saveResult(result, param, invoiceType, awsType, org, inout, dynamicObject);
    }

    /**
     * 保存查询结果
     */
    private JSONObject saveResult(JSONObject result, JSONObject param, Long invoiceType, String awsType, String org, String inout, DynamicObject downLog) {
        // newFlag tells the 6901/6904 branch whether the log exists only in memory and can be
        // dropped unsaved.
        boolean newFlag = false;
        if (downLog == null) {
            String batchNo = getDownBatchNo();
            downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
            //批次号
            downLog.set("batch_no", batchNo);
            downLog.set("createtime", new Date());
            newFlag = true;
        }

        downLog.set("invoice_type", invoiceType);
        downLog.set("aws_invoice_type", awsType);
        downLog.set("apply_date", param.getDate("gjrq"));
        //状态
        //下载中
        downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
        //申请步骤
        downLog.set("apply_step", 1);
        downLog.set("inout", inout);
        //纳税人识别号
        downLog.set("tax_no", param.getString("nsrsbh"));
        //所属行政组织
        downLog.set("org", Long.parseLong(org));
        downLog.set("download_errcode", "");
        downLog.set("sync_type", 3);
        downLog.set("modifytime", new Date());
        downLog.set("invoice_startdate", param.getDate("gjrq"));
        downLog.set("invoice_enddate", param.getDate("gjrq"));
        // The count restarts at zero on every request, including a re-request of an existing log,
        // and then grows page by page in insertInputOutDataSyncLog().
        downLog.set("total_num", 0);
        // Only the success code takes the decoding path. Any other code falls to the error branch,
        // which keeps the handling status set above unless the code is 6901 or 6904.
        if (ErrorType.SUCCESS.getCode().equals(result.get("errcode"))) {
            JSONObject data = result.getJSONObject("data");
            int totalPages = data.getInteger("packagecount");
            String sjl = data.getString("sjl");
            //清空异常信息
            setDescription(downLog, "");

            //解密数据流
            String dataResult = "";
            // A decoding failure keeps the log downloading (status 6) with the reason, so the
            // download task asks the day again.
            try {
                dataResult = CompressHelper.decodeBase64AndGZip(sjl);
            } catch (Exception e) {
                setDescription(downLog, e.getMessage());
                SaveServiceHelper.save(new DynamicObject[]{downLog});
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), e.getMessage());
            }

            LOGGER.info("解密数据流：{}", dataResult);
            // An empty decoded string means the service succeeded but the day has no invoices.
            if (StringUtils.isNotEmpty(dataResult)) {
                JSONArray invoiceArray = JSONArray.parseArray(dataResult);
                if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                    // The status flags are mapped before conversion, except for customs payment
                    // documents.
                    supUseDataResult(invoiceArray, invoiceType, param.getString("nsrsbh"));
                }
                JSONArray downData = convertLqInvoice(invoiceType, awsType, invoiceArray);
                //调用保存方法
                try {
                    // This saves page 1 and sets status 8 before the remaining pages are fetched.
                    // A failure on a later page puts the log back to status 6.
                    DynamicObject dynamicObject = insertInputOutDataSyncLog(downData, downLog, downLog.getString("batch_no"), org, inout);
                    //下载剩余页数发票
                    downSurplusInvoice(dynamicObject, param, totalPages, invoiceType, inout);
                } catch (Throwable t) {
                    LOGGER.info("insertInputOutDataSyncLog error: ", t);
                    //保存失败，记录异常信息
                    setDescription(downLog, t.getMessage());
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                }
                // The catch only records the failure on the log, so the caller still receives
                // success.
                return ResultContant.createSuccessJSONObject();
            } else {
                //下载成功但是无发票
                downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
                downLog.set("download_errcode", "4");
                setDescription(downLog, "");
                SaveServiceHelper.save(new DynamicObject[]{downLog});
            }
        } else {
            //返回6901/6904错误时，新增日志不保存，已有日志置为结束状态
            if ("6901".equals(result.get("errcode")) || "6904".equals(result.get("errcode"))) {
                if (newFlag) {
                    return result;
                } else {
                    downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
                }
            }
            // For codes other than 6901/6904, and for an existing log with 6901/6904, the
            // service's answer is stored as the description and the log is saved.
            setDescription(downLog, result);
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        }
        return result;
    }

    /**
     * Fills invoiceStatus from fpztbz in place. A value of "1" gives "0"; "2", "3" or "4" give
     * "2"; anything else, including a missing flag, gives "0". For example, fpztbz "3" yields
     * invoiceStatus "2".
     */
    public void supUseDataResult(JSONArray invoiceArray, Long invoiceType, String nsrsbh) {
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            String fpztbz = invoice.getString("fpztbz");
            if ("1".equals(fpztbz)) {
                invoice.put("invoiceStatus", "0");
            } else if ("2".equals(fpztbz)
                    || "3".equals(fpztbz)
                    || "4".equals(fpztbz)) {
                invoice.put("invoiceStatus", "2");
            } else {
                invoice.put("invoiceStatus", "0");
            }
        }

    }

    /**
     * 下载剩余页数发票
     */
    private void downSurplusInvoice(DynamicObject dynamicObject, JSONObject paramJson, int totalPages, Long invoiceType, String inout) {
        // Page 1 has already been stored by the caller, so a count of 0 or 1 leaves nothing to
        // fetch.
        if (totalPages <= 1) {
            return;
        }
        String awsType = dynamicObject.getString("aws_invoice_type");
        // The same parameter object is reused with packageno set to each page: totalPages 3
        // requests packages 2 and 3. The caller's param therefore keeps the last page number.
        for (int currentPage = 2; currentPage <= totalPages; currentPage++) {
            paramJson.put("packageno", currentPage);
            JSONObject result = invokeService(paramJson);
            // An empty page is skipped. A failed page, or one that does not decode, puts the log
            // back to downloading (status 6) with the reason, so the download task asks the day again.
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                if (!ObjectUtils.isEmpty(data)) {
                    String sjl = data.getString("sjl");
                    //解密数据流
                    String dataResult = "";
                    try {
                        dataResult = CompressHelper.decodeBase64AndGZip(sjl);
                    } catch (Exception e) {
                        // Replacing result with a FAIL object lets the check below reset the log,
                        // even though the service itself succeeded.
                        result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), e.getMessage());
                    }

                    LOGGER.info("解密数据流：{}", dataResult);
                    if (StringUtils.isNotEmpty(dataResult)) {
                        JSONArray invoiceArray = JSONArray.parseArray(dataResult);
                        if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                            supUseDataResult(invoiceArray, invoiceType, paramJson.getString("nsrsbh"));
                        }
                        JSONObject resultJson = ResultContant.createSuccessJSONObject();
                        JSONArray downData = convertLqInvoice(invoiceType, awsType, invoiceArray);
                        resultJson.put("data", downData);
                        inout = convertDownDataType(inout);
                        // This is the inherited overload that takes the whole result object and
                        // the log, not the private page-1 method below. Each page adds its own
                        // invoices.
                        insertInputOutDataSyncLog(dynamicObject, resultJson, inout);
                    }
                }
            }
            if (!ResultContant.isSuccess(result)) {
                dynamicObject.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
                setDescription(dynamicObject, result);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                return;
            }
        }
    }

    private JSONObject invokeService(JSONObject paramJson) {
        // When the unit-test hook returns text for this api_type, that text is parsed as the
        // answer and no service call is made.
        String unitTestResult = CommonUtils.getUnitTestResult("Lq-", paramJson.getString("api_type"));
        if (StringUtils.isNotEmpty(unitTestResult)) {
            return JSONObject.parseObject(unitTestResult);
        }
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc",
                "bdm", "InvoiceCollectionService", "send",
                new Object[]{paramJson});
    }

    /**
     * Maps the increment data types to their plain input and output types for storage. Any other
     * value is returned unchanged.
     */
    private String convertDownDataType(String inout) {
        if (InvoiceDownloadConstant.DATA_TYPE_INPUT_INCREMENT.equals(inout)) {
            inout = InvoiceDownloadConstant.DATA_TYPE_INPUT;
        } else if (InvoiceDownloadConstant.DATA_TYPE_OUTPUT_INCREMENT.equals(inout)) {
            inout = InvoiceDownloadConstant.DATA_TYPE_OUTPUT;
        }
        return inout;
    }

    /**
     * 保存下载的发票并更新下载日志
     */
    private DynamicObject insertInputOutDataSyncLog(JSONArray downData, DynamicObject downLog, String batchNo, String org, String inout) {

        // The count builds on total_num, which saveResult() reset to 0. For example, a page of 50
        // invoices gives 50.
        int totalNum = downLog.getInt("total_num");
        if (!CollectionUtils.isEmpty(downData)) {
            totalNum += downData.size();
            // Only non-empty data is converted and inserted, but an empty page still marks the log
            // downloaded and saves it.
            inout = convertDownDataType(inout);
            //插入到我的发票中
            insertSyncInputOutDataAccount(downData, batchNo, InvoiceDownloadConstant.HANDLE_STATUS_INOUT_DOWN, InvoiceDownloadConstant.DATA_TYPE_COMPLETE, Long.parseLong(org), inout);
        }
        //下载成功
        downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD);
        // The same log object is returned so downSurplusInvoice() can keep updating and saving it.
        downLog.set("total_num", totalNum);
        SaveServiceHelper.save(new DynamicObject[]{downLog});
        return downLog;
    }


    @Override
    public JSONObject invoiceDown(DynamicObject dynamicObject, RequestContext requestContext, Long orgId, String taxNo) {
        //判断开票时间-当前时间是否大于7天
        Date downDate = dynamicObject.getDate("invoice_startdate");
        long between = DateUtils.daysBetween(new Date(), downDate);
        // A start day 7 or more days away from now is not requested again: the log is closed in
        // the no-invoice status with a 6904 result, the same end state saveResult() gives an
        // existing log on 6904.
        if (between >= 7) {
            JSONObject result = ResultContant.createJSONObject("6904", ResManager.loadKDString("申请时间距离今天大于7天","LqIncrementDownResultDealTask_0","imc-rim-common", new Object[0]));
            dynamicObject.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
            setDescription(dynamicObject, result);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            return result;
        }
        String date = DateUtils.format(downDate, "yyyyMMdd");
        DynamicObject orgObject = dynamicObject.getDynamicObject("org");
        // A missing org leaves 0, which is then passed on as the string "0".
        long org = 0L;
        if (orgObject != null) {
            org = orgObject.getLong("id");
        }
        String inout = dynamicObject.getString("inout");
        JSONObject param = new JSONObject();
        param.put("gjrq", date);
        param.put("nsrsbh", taxNo);
        DynamicObject typeObject = dynamicObject.getDynamicObject("invoice_type");
        long invoiceType = 0L;
        if (typeObject != null) {
            invoiceType = typeObject.getLong("id");
        }
        String awsType = dynamicObject.getString("aws_invoice_type");
        if (StringUtils.isEmpty(awsType)) {
            // A log without aws_invoice_type gets one derived from its invoice type id, which is 0
            // when the type is missing.
            awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        }
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            param.put("api_type", "CXZLXZHGJKSXX");
        } else {
            // Unlike call(), an empty lq type is not skipped here, so the request is sent with an
            // empty fplx.
            String lqType = InvoiceDownloadConstant.getLqTypeByAwsType(awsType);
            param.put("fplx", lqType);
            param.put("api_type", "CXZLXZFPXX");
        }
        // Passing the log makes send() skip its duplicate check and makes saveResult() update this
        // log instead of creating a new one.
        return send(param, String.valueOf(org), invoiceType, awsType, inout, dynamicObject);
    }
}

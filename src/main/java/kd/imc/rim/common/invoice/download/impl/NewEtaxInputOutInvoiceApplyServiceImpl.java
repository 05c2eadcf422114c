/*
 * Schedules invoice-data apply requests to the new tax platform for one tax number, for both input
 * and output data types. divideObject takes a distributed lock keyed by the tax number. For each
 * configured data type it then runs three passes in order: caller-supplied initial history ranges,
 * whole earlier months on configured days of the month, and the current month up to yesterday.
 * Each pass turns the invoice types that pass checkDownCustom into request objects built by
 * newApplyParam. batchApply numbers each batch under one serial number, and
 * applyInputOutDownInvoiceNew submits every request and passes successful results to dealResult.
 * When the down_date config is set, it replaces today's date in every date calculation.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceApplyLogService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 新平台进销项申请
 */
public class NewEtaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(NewEtaxInputOutInvoiceApplyServiceImpl.class);

    @Override
    public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList){
        // The lock is per tax number; when tryLock returns false nothing is applied and only a log
        // line is written, and any exception from the three passes ends the whole run and is
        // logged, not rethrown.
        String lockKey = InvoiceDownloadConstant.APPLY_INVOICE_LOCK + taxNo;
        try (DLock lock = LockUtils.createDLockByMd5(lockKey,"NewEtaxInputOutInvoiceApply-lock")) {
            if (lock.tryLock()) {
                LOGGER.info("进销项申请:{}", taxNo);
                List<String> dataTypes = CommonUtils.getMultiValues(initDynamicObject.getString("output_download"));
                List<String> invoiceTypes = CommonUtils.getMultiValues(initDynamicObject.getString("invoice_type"));
                // Order per data type: explicit initial ranges first, then earlier-month history,
                // then the current month.
                for (String dataType : dataTypes) {
                    batchApplyInitHistoryData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo,initDateList);
                    batchApplyBeforeHistoryData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo);
                    batchApplyCurrentData(initDynamicObject, invoiceTypes, dataType, orgId, taxNo);
                }
            } else {
                LOGGER.info("InvoiceDownApplyLock-tryLock");
            }
        } catch (Exception e) {
            LOGGER.error("进销项申失败:" + taxNo, e);
        }
    }
    /**
     * 申请前2月历史发票
     * @param initDynamicObject
     * @param invoiceTypes
     * @param orgId
     * @param taxNo
     */
    private void batchApplyBeforeHistoryData(DynamicObject initDynamicObject,List<String> invoiceTypes,String dataType,Long orgId,String taxNo){
        Calendar cal = Calendar.getInstance();
        // 获取当前日期
        Date dateNow = new Date();
        // A non-empty down_date config replaces today's date, and the day of month used below
        // comes from this date.
        String downDate = RimConfigUtils.getConfig("down_date");
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }

        cal.setTime(dateNow);

        Date firstDay = DateUtils.getFirstDateOfMonth(dateNow);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Date startDate = null;
        Date endDate = null;

        // 第几天进行申请历史
        int outputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(2, "new_output_apply_date");
        int inputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(6, "new_input_apply_date");
        int before2MonthApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(12, "before2_month_apply_date");

        int tryDays = InvoiceDownloadConstant.getPageSizeFromConfig(3, "try_apply_days");
        String appointDaysStr = RimConfigUtils.getConfig("rim_deduction", "appoint_days");
        List<String> appointDays = CommonUtils.getMultiValues(appointDaysStr);
        List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());
        for (String invoiceType : invoiceTypes) {
            if(!checkDownCustom(dataType,invoiceType,taxNo)){
                continue;
            }
            //销项发票申请上月历史发票
            if (InvoiceDownloadConstant.DATA_TYPE_OUTPUT.equals(dataType) && checkDays(day, outputApplyDate,tryDays,appointDays)) {
                // Example: with the date 15 March, firstDay is 1 March and behindMonth is 1
                // February, so the range runs from 1 February to the last day of February.
                Date behindMonth = DateUtils.addMonth(firstDay, -1);
                startDate = DateUtils.getFirstDateOfMonth(behindMonth);
                endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
                // isApplyHistory decides whether this range still needs applying; its Long is
                // stored as logId so the later result can be tied to that history record.
                Pair<Boolean,Long> applyHistoryPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, startDate , endDate);
                if (applyHistoryPair.getLeft()) {
                    JSONObject applyJson = newApplyParam(dataType,invoiceType,startDate , endDate);
                    applyJson.put("logId", applyHistoryPair.getRight());
                    applyList.add(applyJson);
                }
            }

            //进项发票申请上月历史发票
            if (InvoiceDownloadConstant.DATA_TYPE_INPUT.equals(dataType) && checkDays(day, inputApplyDate,tryDays,appointDays)) {
                Date behindMonth = DateUtils.addMonth(firstDay, -1);
                startDate = DateUtils.getFirstDateOfMonth(behindMonth);
                endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
                Pair<Boolean,Long> applyHistoryPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo,  startDate ,  endDate);
                if (applyHistoryPair.getLeft()) {
                    JSONObject applyJson = newApplyParam(dataType,invoiceType, startDate , endDate);
                    applyJson.put("logId", applyHistoryPair.getRight());
                    applyList.add(applyJson);
                }
            }
            //每月12号申请前2月发票
            if (checkDays(day, before2MonthApplyDate,tryDays,appointDays)) {
                // This block does not check the data type, so both input and output apply the
                // month before last; with the date 15 March it covers January.
                Date behind2Month = DateUtils.addMonth(firstDay, -2);
                startDate = DateUtils.getFirstDateOfMonth(behind2Month);
                endDate = DateUtils.getLastDateOfMonthZero(behind2Month);
                Pair<Boolean,Long> applyHistoryPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, startDate , endDate);
                if (applyHistoryPair.getLeft()) {
                    JSONObject applyJson = newApplyParam(dataType,invoiceType, startDate , endDate);
                    applyJson.put("logId", applyHistoryPair.getRight());
                    applyList.add(applyJson);
                }
            }
        }
        // No qualifying type or day means no request at all.
        if(CollectionUtils.isEmpty(applyList)){
            return;
        }
        // Requests are grouped by their formatted start and end strings, so each group gets one
        // serial number and its own numbering; e.g. three invoice types all covering February form
        // one batch numbered 1 to 3 of 3.
        Map<String,List<JSONObject>> groupMap=applyList.stream().collect(Collectors.groupingBy(s -> s.getString("startTime") + s.getString("endTime")));
        for(Map.Entry<String,List<JSONObject>> entry:groupMap.entrySet()){
            batchApply(entry.getValue(),initDynamicObject, orgId, taxNo);
        }
    }

    private void batchApplyInitHistoryData(DynamicObject initDynamicObject, List<String> invoiceTypes, String dataType, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // Each caller-given range (a map with keys begin and end) is applied separately; an empty
        // list does nothing.
        if (CollectionUtils.isEmpty(initDateList)) {
            return;
        }
        InvoiceApplyLogService service = new InvoiceApplyLogService();
        for (Map<String, Date> stringDateMap : initDateList) {
            Date begin = stringDateMap.get("begin");
            Date end = stringDateMap.get("end");
            List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());
            for (String invoiceType : invoiceTypes) {
                if (!checkDownCustom(dataType, invoiceType, taxNo)) {
                    continue;
                }
                LOGGER.info("开始申请历史发票,{};invoiceType:{};downType:{};{}-{}", taxNo, invoiceType, dataType, DateUtils.format(begin), DateUtils.format(end));
                // Any init_down_async value other than "0", an unset one included, hands the type
                // to the log service together with the whole initDateList instead of applying now;
                // only "0" applies immediately, gated by isApplyHistory.
                String asyncFlag = RimConfigUtils.getConfig("rim_deduction", "init_down_async");
                if (!"0".equals(asyncFlag)) {
                    service.saveInitApplyLog(orgId, taxNo, dataType, invoiceType, initDateList);
                } else {
                    Pair<Boolean, Long> applyHistoryPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, begin, end);
                    if (applyHistoryPair.getLeft()) {
                        JSONObject applyJson = newApplyParam(dataType, invoiceType, begin, end);
                        applyJson.put("logId", applyHistoryPair.getRight());
                        applyList.add(applyJson);
                    }
                }
            }
            // Called once per range even when the list is empty, in which case batchApply returns
            // at once; in the log-service mode the list stays empty.
            batchApply(applyList, initDynamicObject, orgId, taxNo);
        }
    }

    public void batchApplyCurrentData(DynamicObject initDynamicObject,List<String> invoiceTypes,String dataType,Long orgId,String taxNo){
        List<JSONObject> applyList = new ArrayList<>(invoiceTypes.size());

        Date startDay, endDate;

        /*
         * 申请的间隔天数，默认3天
         */
        int days = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_inputout_days");

        // The interval must be at least 1 day; zero or a negative config value falls back to 3.
        if (days < 1) {
            days = 3;
        }
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();
        String downDate = RimConfigUtils.getConfig("down_date");
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }

        cal.setTime(dateNow);

        Date lastDate = DateUtils.getLastDateOfMonthZero(dateNow);
        String lastDateApply = RimConfigUtils.getConfig("rim_deduction","rpa_last_date_apply");
        // isLastDate holds only when rpa_last_date_apply is "1" and the current date (after the
        // down_date override) is the month's last day, compared through DateUtils.format rather
        // than as Date values.
        boolean isLastDate = "1".equals(lastDateApply) && DateUtils.format(lastDate).equals(DateUtils.format(dateNow));


        // Below, the run is skipped unless the day of month is a multiple of days, the 1st, or the
        // qualifying last day; e.g. days=3 runs on the 1st, 3rd, 6th, … 30th, and days=1 runs
        // every day.
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // 申请不是每天或者每月1号 或者月尾
        if (days > 1 && (day % days != 0) && (day != 1) && !isLastDate) {
            return;
        }

        // With an interval over 31, even the 1st and last-day cases stop here, so the current
        // month is never applied.
        if (days > 31) {
            return;
        }

        // 申请当前月的， 今天去掉时分秒，然后减去1天，相当于昨天
        endDate = DateUtils.trunc(dateNow);

        // The range ends yesterday; on the 1st, yesterday lies in the previous month, so
        // firstMonthDate becomes that month's 1st and the whole previous month is applied, e.g. 1
        // March gives 1 February to the end of February.
        endDate = DateUtils.addDay(endDate, -1);

        Date firstMonthDate = DateUtils.getFirstDateOfMonth(endDate);

        // repeatDays defaults to 3 and only a negative value is replaced by 2, so 0 means the new
        // range starts the day after the old end with no overlap.
        int repeatDays = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_repeat_days"); // 重复申请的天数

        if (repeatDays < 0) {
            repeatDays = 2;
        }

        // On the qualifying last day the range ends on the month's last day, so today is included.
        if (isLastDate) {
            startDay = firstMonthDate;
            // 月尾申请到月末
            endDate = lastDate;
        }

        for (String invoiceType : invoiceTypes) {
            if(!checkDownCustom(dataType,invoiceType,taxNo)){
                continue;
            }
            // Looks for an unfinished apply log for this type within the range; when there is
            // none, the whole span from firstMonthDate is applied with no logId.
            Pair<DynamicObject, Integer> logDynamicObjectPair = getLogDynamicObject(taxNo, invoiceType, dataType, InvoiceDownloadConstant.GOV_STATUS_INOUT_UNFINISH, firstMonthDate, endDate);
            DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
            if(logDynamicObject == null){
                JSONObject applyJson = newApplyParam(dataType,invoiceType,firstMonthDate , endDate);
                applyList.add(applyJson);
                continue;
            }

            Date lastEndDate = logDynamicObject.getDate("invoice_enddate");

            // Only an earlier log ending before endDate triggers a new apply; otherwise this type
            // is already covered and nothing is sent.
            if (lastEndDate.before(endDate)) {
                // The new start lies repeatDays days before the old end, e.g. an old end of 8
                // March with repeatDays 3 gives 6 March and re-applies 6–8 March; it is clamped to
                // the month's 1st, and on the last day it is always the 1st.
                startDay = DateUtils.addDay(lastEndDate, 1 - repeatDays);
                if (startDay.before(firstMonthDate) || isLastDate) { // 申请起始日期 小于当前月1号
                    startDay = firstMonthDate;
                }
                JSONObject applyJson = newApplyParam(dataType,invoiceType,startDay , endDate);
                applyList.add(applyJson);
            }
        }
        if(CollectionUtils.isEmpty(applyList)){
            return;
        }
        // Grouped by range like the history pass, one batch per distinct start and end.
        Map<String,List<JSONObject>> groupMap=applyList.stream().collect(Collectors.groupingBy(s -> s.getString("startTime") + s.getString("endTime")));
        for(Map.Entry<String,List<JSONObject>> entry:groupMap.entrySet()){
            batchApply(entry.getValue(),initDynamicObject, orgId, taxNo);
        }
    }

    /**
     * The JSON objects are changed in place: currentNo becomes each request's 1-based position,
     * totalNum the list size, and all share one serialNo; they are then submitted in list order.
     */
    public void batchApply(List<JSONObject> batchParams,DynamicObject initDynamicObject, Long orgId, String taxNo){
        if(CollectionUtils.isEmpty(batchParams)){
            return;
        }
        int totalNum = batchParams.size();
        int currentNo = 1;
        String requuid = UUID.randomUUID();
        for(JSONObject applyJson:batchParams){
            applyJson.put("currentNo", currentNo);
            applyJson.put("totalNum", totalNum);
            applyJson.put("serialNo", requuid);
            applyInputOutDownInvoiceNew(initDynamicObject, orgId, taxNo, applyJson);
            currentNo++;
        }
    }




    /**
     * currentNo and totalNum start as the string "1" until batchApply or applyInputOutDownInvoice
     * replaces them with integers; dates are stored as DateUtils.format strings, which the
     * grouping key and the later getDate parsing rely on.
     */
    private JSONObject newApplyParam(String dataType,String invoiceType,Date startTime,Date endTime){
        JSONObject applyJson = new JSONObject();
        applyJson.put("account","");
        applyJson.put("currentNo","1");
        applyJson.put("totalNum","1");
        applyJson.put("dataType", dataType);
        applyJson.put("invoiceType", invoiceType);
        applyJson.put("startTime", DateUtils.format(startTime));
        applyJson.put("endTime", DateUtils.format(endTime));
        return applyJson;
    }

    protected void applyInputOutDownInvoiceNew(DynamicObject initDynamicObject, Long orgId, String taxNo, JSONObject param) {
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        param.put("taxNo",taxNo);
        JSONObject result;
        // Only when isAsyncDown is true is the platform called through applyFullInvoice; otherwise
        // a success result carrying a batch number from UUID.getBatchNoByTaxNo is built locally
        // and no request is sent.
        if(InvoiceDownloadConstant.isAsyncDown(taxNo)){
            result = deductService.applyFullInvoice(param);
        }else{
            JSONObject data = new JSONObject();
            data.put("batchNo", UUID.getBatchNoByTaxNo(taxNo));
            result = ResultContant.createSuccessJSONObject(data);
        }
        // A null or failed result is dropped, and nothing reaches dealResult.
        if (result != null && ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String rwh = data.getString("batchNo");
            // startTime and endTime are parsed back from the formatted strings; when absent,
            // startTaxPeriod and endTaxPeriod in yyyyMM form are used instead.
            Date startTime = Optional.ofNullable(param.getDate("startTime")).orElseGet(() -> DateUtils.stringToDate(param.getString("startTaxPeriod"),"yyyyMM"));
            Date endTime = Optional.ofNullable(param.getDate("endTime")).orElseGet(() -> DateUtils.stringToDate(param.getString("endTaxPeriod"),"yyyyMM"));
            JSONObject resultJson = convertApplyResult(rwh, param.getString("dataType"), param.getString("invoiceType"),startTime,  endTime,  param.getString("serialNo"));
            // logId and syncType are passed as null when the request lacks them, e.g.
            // current-month requests carry no logId.
            dealResult(resultJson, initDynamicObject, param.getLong("logId"), orgId, taxNo, param.getString("invoiceType"), param.getString("syncType"));
        }
    }

    /**
     * 新平台进销项申请
     * @param logId 申请历史
     * @param invoiceType
     * @param dataType
     * @param begin
     * @param end
     */
    @Override
    public void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject,String invoiceType,String dataType,Long orgId,String taxNo,Date begin,Date end){
        // A single request outside any batch, numbered 1 of 1 under its own serial number and tied
        // to the given history logId.
        JSONObject applyJson = newApplyParam(dataType,invoiceType, begin , end);
        applyJson.put("logId", logId);
        applyJson.put("currentNo", 1);
        applyJson.put("totalNum", 1);
        applyJson.put("serialNo", UUID.randomUUID());
        applyInputOutDownInvoiceNew(initDynamicObject, orgId, taxNo, applyJson);
    }

    @Override
    public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
        // Only the input and output data types with a non-empty invoice type pass; type "21" and
        // types that isElectricPaper accepts are excluded for both, and "13" only for output.
        if (StringUtils.isEmpty(inout) || StringUtils.isEmpty(invoiceType)) {
            return false;
        }
        if (!InvoiceDownloadConstant.DATA_TYPE_INPUT.equals(inout) && !InvoiceDownloadConstant.DATA_TYPE_OUTPUT.equals(inout)) {
            return false;
        }
        //21类型和电子纸质发票不需要下载
        if ("21".equals(invoiceType) || InvoiceDownloadConstant.isElectricPaper(invoiceType)) {
            return false;
        }
        //销项不下载13类型发票
        if (InvoiceDownloadConstant.DATA_TYPE_OUTPUT.equals(inout) && ("13".equals(invoiceType))) {
            return false;
        }
        return true;
    }
}

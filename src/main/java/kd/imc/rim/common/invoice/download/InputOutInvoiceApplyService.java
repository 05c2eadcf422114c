/*
 * Drives input/output invoice download applications for one tax number and records each attempt in
 * rim_down_log. divideObject takes a distributed lock per tax number. Then, for every configured
 * pair of data type and invoice type, it applies the past months of the initial ranges and then
 * the current month. Subclasses make the channel request in applyInputOutDownInvoice.
 * convertApplyResult builds the result shape that dealResult reads back into a log with status 2
 * or 7. Later runs read those logs through isApplyHistory and getLogDynamicObject to skip
 * intervals already applied and to retry failed ones.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 进销项发票下载申请：按下载类型、发票类型申请历史月份和当月，申请结果记入下载日志 rim_down_log
 * （申请成功 gov_status 2 待下载，申请失败 7）
 */
public abstract class InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(InputOutInvoiceApplyService.class);

    /**
     * 申请一个区间的进销项发票下载
     *
     * @param logId       需要更新的下载日志，为空时新增
     * @param invoiceType 发票云发票类型
     * @param dataType    1进项 2销项
     */
    public abstract void applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType,
                                                  Long orgId, String taxNo, Date begin, Date end);

    /**
     * 按 output_download 的每种下载类型、invoice_type 的每种发票类型，先申请初始化的历史月份，再申请当月。
     * 同一税号同时只有一个申请；异常（如通道拒绝申请）结束本税号的申请
     */
    public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // The lock key is per tax number, so different tax numbers can apply in parallel while a
        // second run for the same number returns at once.
        String lockKey = InvoiceDownloadConstant.APPLY_INVOICE_LOCK + taxNo;
        try (DLock lock = LockUtils.createDLockByMd5(lockKey, "InputOutInvoiceApply-lock")) {
            // tryLock does not wait. The resource block closes the lock on every exit path,
            // including this early return.
            if (!lock.tryLock()) {
                LOGGER.info("InvoiceDownApplyLock-tryLock:{}", taxNo);
                return;
            }
            // Every data type is combined with every invoice type, so 2 data types and 3 invoice
            // types give up to 6 pairs.
            List<String> dataTypes = CommonUtils.getMultiValues(initDynamicObject.getString("output_download"));
            List<String> invoiceTypes = CommonUtils.getMultiValues(initDynamicObject.getString("invoice_type"));
            for (String dataType : dataTypes) {
                for (String invoiceType : invoiceTypes) {
                    if (!checkDownCustom(dataType, invoiceType, taxNo)) {
                        continue;
                    }
                    // History is applied before the current month for each pair. An exception in
                    // any pair jumps to the catch below and skips all remaining pairs for this tax
                    // number.
                    applyInitHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, initDateList);
                    applyCurrentData(initDynamicObject, invoiceType, dataType, orgId, taxNo);
                }
            }
        } catch (Exception e) {
            LOGGER.error("进销项申请失败:" + taxNo, e);
        }
    }

    /**
     * 申请初始化区间中当月以前的月份，当月由 applyCurrentData 申请
     */
    public void applyInitHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType,
                                     Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // A null or empty list means there are no initial ranges to apply.
        if (CollectionUtils.isEmpty(initDateList)) {
            return;
        }
        // Ranges that start before the first day of this month count as history. With the current
        // month as M, a range beginning in M-1 is applied here, while one beginning in M is left
        // to applyCurrentData.
        Date monthStart = DateUtils.getFirstDateOfMonth(new Date());
        for (Map<String, Date> range : initDateList) {
            Date begin = range.get("begin");
            if (begin != null && begin.before(monthStart)) {
                // end is passed as stored and is null if the map has no end entry.
                applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, begin, range.get("end"));
            }
        }
    }

    /**
     * 申请一个历史区间，已申请成功的区间不再申请，申请失败的区间重新申请并更新原日志
     */
    public void applyHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType,
                                 Long orgId, String taxNo, Date begin, Date end) {
        // Left says whether to apply. Right is the id of the latest matching log, so retrying a
        // failed interval updates that log instead of adding another.
        Pair<Boolean, Long> applyPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, begin, end);
        if (applyPair.getLeft()) {
            applyInputOutDownInvoice(applyPair.getRight(), initDynamicObject, invoiceType, dataType, orgId, taxNo, begin, end);
        }
    }

    /**
     * 申请当月 1 号到今天；当月已有申请到今天的日志时不再申请
     */
    public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {
        // end is today truncated, and begin is the first day of the same month.
        Date end = DateUtils.trunc(new Date());
        Date begin = DateUtils.getFirstDateOfMonth(end);
        DynamicObject log = getLogDynamicObject(taxNo, invoiceType, dataType, InvoiceDownloadConstant.GOV_STATUS_INOUT_UNFINISH, begin, end).getLeft();
        // Only the latest non-failed log inside this month decides. If it ends before today, a new
        // log is made for the first of the month through today, so a log ending yesterday triggers
        // a fresh application.
        if (log == null || log.getDate("invoice_enddate").before(end)) {
            applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, begin, end);
        }
    }

    /**
     * 可申请的下载类型（1进项 2销项）和发票类型
     */
    public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
        // Accepts only DATA_TYPE_INPUT and DATA_TYPE_OUTPUT with a non-empty invoice type. taxNo
        // is not consulted.
        return StringUtils.isNotEmpty(invoiceType)
                && (InvoiceDownloadConstant.DATA_TYPE_INPUT.equals(inout) || InvoiceDownloadConstant.DATA_TYPE_OUTPUT.equals(inout));
    }

    /**
     * 今天是否为申请日：从 applyDay 起连续 tryDays 天，或者指定的日期
     */
    public boolean checkDays(int dayOfMonth, int applyDay, int tryDays, List<String> appointDays) {
        // Example: applyDay 5 and tryDays 3 accept days 5, 6 and 7, and appointDays ["15"] also
        // accepts day 15. With tryDays 0 only the appointed days remain, and appointDays must not
        // be null.
        return (dayOfMonth >= applyDay && dayOfMonth < applyDay + tryDays) || appointDays.contains(String.valueOf(dayOfMonth));
    }

    /**
     * 区间 [begin, end] 内申请成功（非 7）的最新下载日志；右值为其中仍处于 status（待下载）的日志数
     */
    public Pair<DynamicObject, Integer> getLogDynamicObject(String taxNo, String invoiceType, String dataType, String status, Date begin, Date end) {
        // Only logs lying wholly inside [begin, end] match, so a log that starts before begin is
        // not found.
        QFilter filter = logFilter(taxNo, invoiceType, dataType).and("invoice_startdate", ">=", begin).and("invoice_enddate", "<=", end);
        // Failed applications are excluded, so a failure never becomes the latest log or adds to
        // the count.
        filter.and("gov_status", "!=", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_down_log", "id,gov_status,invoice_enddate", filter.toArray(), "invoice_enddate desc");
        // Counts matching rows among all non-failed logs in the range. Example: logs with statuses
        // 2, 2 and some other value give 2 when status is 2.
        int pending = (int) logs.stream().filter(log -> status.equals(log.getString("gov_status"))).count();
        return Pair.of(logs.isEmpty() ? null : logs.get(0), pending);
    }

    /**
     * 区间（起止按日，与日志所存一致）是否还要申请：没有该区间的日志或最新一条申请失败（7）时申请；右值为最新日志的 id，申请时更新该日志
     */
    public Pair<Boolean, Long> isApplyHistory(DynamicObject initDynamicObject, String invoiceType, String dataType, String taxNo, Date start, Date end) {
        // Without the truncation, a start carrying a time of day would never equal a stored date,
        // and the interval would be applied again on every run.
        QFilter filter = logFilter(taxNo, invoiceType, dataType).and("invoice_startdate", "=", DateUtils.trunc(start))
                .and("invoice_enddate", "=", DateUtils.trunc(end));
        // Only the newest log by createtime decides, so an older failure followed by a success
        // means no reapplication.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_down_log", "id,gov_status", filter.toArray(), "createtime desc", 1);
        if (logs.isEmpty()) {
            return Pair.of(Boolean.TRUE, null);
        }
        DynamicObject log = logs.get(0);
        // Example: a latest gov_status of 7 gives (true, id) and that log is updated, while status
        // 2 gives (false, id) and the interval is skipped.
        return Pair.of(InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL.equals(log.getString("gov_status")), log.getLong("id"));
    }

    private QFilter logFilter(String taxNo, String invoiceType, String dataType) {
        // Shared key for both log lookups: tax number, invoice-cloud invoice type and data type.
        return new QFilter("tax_no", "=", taxNo).and("aws_invoice_type", "=", invoiceType).and("inout", "=", dataType);
    }

    /**
     * 申请结果：data 带任务号 rwh、下载类型 sjlx、发票类型 fplx、开票日期起止 kprqq/kprqz
     */
    public JSONObject convertApplyResult(String rwh, String dataType, String invoiceType, Date begin, Date end) {
        // These keys are exactly the ones dealResult reads back: rwh becomes taskno, sjlx becomes
        // inout, fplx becomes the invoice type, and kprqq and kprqz become the interval.
        JSONObject data = new JSONObject();
        data.put("rwh", rwh);
        data.put("sjlx", dataType);
        data.put("fplx", invoiceType);
        data.put("kprqq", DateUtils.format(begin));
        data.put("kprqz", DateUtils.format(end));
        return ResultContant.createSuccessJSONObject(data);
    }

    public JSONObject convertApplyResult(String rwh, String dataType, String invoiceType, Date begin, Date end, String serialNo) {
        JSONObject result = convertApplyResult(rwh, dataType, invoiceType, begin, end);
        // Adds serialNo to the data object of the success result just built.
        result.getJSONObject("data").put("serialNo", serialNo);
        return result;
    }

    public void dealResult(JSONObject resultJson, DynamicObject initDynamicObject, Long logId, Long orgId, String taxNo) {
        // Passing null for both leads dealResult to take the type from data.fplx and to use sync
        // type 3.
        dealResult(resultJson, initDynamicObject, logId, orgId, taxNo, null, null);
    }

    /**
     * 申请结果记入下载日志（logId 有值时更新该日志）：成功记任务号、区间，状态 2 待下载；失败状态 7 并记原因
     *
     * @param invoiceType 为空时取申请结果中的发票类型
     * @param syncType    同步方式，为空时 3（进销项申请）
     */
    public void dealResult(JSONObject resultJson, DynamicObject initDynamicObject, Long logId, Long orgId, String taxNo,
                           String invoiceType, String syncType) {
        // A logId whose log cannot be loaded also ends in a new log, with a fresh batch number and
        // create time.
        DynamicObject log = logId == null ? null : BusinessDataServiceHelper.loadSingle(logId, "rim_down_log");
        Date now = new Date();
        if (log == null) {
            log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
            log.set("batch_no", InvoiceDownloadConstant.DOWN_BATCH_PREFIX + UUID.randomUUID());
            log.set("createtime", now);
        }
        JSONObject data = resultJson.getJSONObject("data");
        // An explicit invoiceType takes precedence. If both are missing, the log's type fields
        // keep their previous values.
        if (invoiceType == null && data != null) {
            invoiceType = data.getString("fplx");
        }
        log.set("org", orgId);
        log.set("tax_no", taxNo);
        if (invoiceType != null) {
            log.set("aws_invoice_type", invoiceType);
            log.set("invoice_type", InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoiceType));
        }
        log.set("sync_type", StringUtils.isEmpty(syncType) ? "3" : syncType);
        log.set("apply_date", now);
        log.set("modifytime", now);
        // Success needs both a success result and a data object. A success without data is
        // recorded as failure 7.
        if (ResultContant.isSuccess(resultJson) && data != null) {
            log.set("taskno", data.getString("rwh"));
            log.set("inout", data.getString("sjlx"));
            log.set("invoice_startdate", DateUtils.stringToDate(data.getString("kprqq")));
            log.set("invoice_enddate", DateUtils.stringToDate(data.getString("kprqz")));
            log.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_UNFINISH);
            // Resets apply_step and clears any earlier failure description when a retried interval
            // now succeeds.
            log.set("apply_step", 0);
            log.set("description", "");
        } else {
            // On failure, taskno, inout and the interval dates are left alone, so an updated log
            // keeps the values of its earlier attempt.
            log.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
            log.set("description", resultJson.getString(ResultContant.DESCRIPTION));
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}

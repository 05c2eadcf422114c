/*
 * Looks up two things for a tax number: which deduction channel is configured, and which tax
 * period was last recorded locally. The dkType string returned here is the form
 * DeductServiceFactory.newInstanceForDeduct switches on.
 */
package kd.imc.rim.common.constant;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 抵扣通道与税期
 */
public class DeductionConstant {

    /**
     * 税号的抵扣通道类型，取企业信息的 authtype：1水盘 2航天信息 3航天金税 4新电子税务局 5乐企 6百望；未配置时为空
     */
    public static String getDkType(String taxNo) {
        Map<String, String> taxInfo = TenantUtils.getTaxInfo(taxNo);
        // Missing tax info and a missing dkType both give an empty string, never null, which the
        // factory sends to its default channel.
        return taxInfo == null ? "" : StringUtils.trimToEmpty(taxInfo.get("dkType"));
    }

    /**
     * 本地记录的当前税款所属期（yyyyMM）：该税号最近一次勾选记录的税期，没有时为空
     */
    public static String getSkssq(String taxNo) {
        QFilter filter = new QFilter("tax_no", "=", taxNo);
        // Rows arrive newest first, so the first row with a non-null tax_period wins. Rows whose
        // period is null are skipped rather than ending the search.
        for (DynamicObject log : QueryServiceHelper.query("rim_select_log", "tax_period", filter.toArray(), "create_time desc")) {
            Date taxPeriod = log.getDate("tax_period");
            if (taxPeriod != null) {
                return DateUtils.format(taxPeriod, "yyyyMM");
            }
        }
        return "";
    }
}

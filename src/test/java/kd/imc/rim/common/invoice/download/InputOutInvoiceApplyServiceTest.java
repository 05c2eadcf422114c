/*
 * Tests the apply scheduling of InputOutInvoiceApplyService through its Lq implementation: on
 * which days of the month an apply may run, and how rim_down_log rows for past months and the
 * current month are created or reused so that repeated calls do not apply a period twice, unless
 * its apply failed.
 */
package kd.imc.rim.common.invoice.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.download.impl.LqInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.utils.DateUtils;

class InputOutInvoiceApplyServiceTest {

    @Test
    void applyDaysAreTheTryWindowAfterTheApplyDayAndTheAppointedDays() {
        InputOutInvoiceApplyService service = new LqInputOutInvoiceApplyServiceImpl();
        List<String> none = Collections.emptyList();
        // With 12 and 3 as second and third arguments, first arguments 12 and 14 pass while 11 and
        // 15 fail; 20 passes once the list holds "20".
        assertTrue(service.checkDays(12, 12, 3, none) && service.checkDays(14, 12, 3, none));
        assertFalse(service.checkDays(15, 12, 3, none) || service.checkDays(11, 12, 3, none));
        assertTrue(service.checkDays(20, 12, 3, Arrays.asList("5", "20")));
    }

    @Test
    void pastMonthsAreAppliedOnceUnlessTheApplyFailedAndThisMonthOncePerDay() {
        InputOutInvoiceApplyService service = new LqInputOutInvoiceApplyServiceImpl();
        List<Map<String, Date>> months = new ArrayList<>();
        // Fills months with month ranges starting one month back.
        DateUtils.getMonthGroup(DateUtils.addMonth(new Date(), -1), months);
        // the current month's range of the init list is left to applyCurrentData
        service.applyInitHistoryData(null, "4", "1", 50511L, "T5-WIN", months);
        // The second call finds the past month's log and adds none, so exactly one log exists,
        // ending where the first range ends.
        service.applyInitHistoryData(null, "4", "1", 50511L, "T5-WIN", months);
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_down_log", "id,taskno,gov_status,invoice_enddate",
                new QFilter("tax_no", "=", "T5-WIN").toArray());
        assertEquals(1, logs.size());
        assertEquals(months.get(0).get("end"), logs.get(0).getDate("invoice_enddate"));

        DynamicObject failed = BusinessDataServiceHelper.loadSingle(logs.get(0).get("id"), "rim_down_log");
        // Gov status 7 marks the apply as failed; the next call reapplies the same log, setting it
        // back to 2 under a new task number.
        failed.set("gov_status", "7");
        SaveServiceHelper.save(new DynamicObject[]{failed});
        service.applyInitHistoryData(null, "4", "1", 50511L, "T5-WIN", months);
        DynamicObject again = BusinessDataServiceHelper.loadSingle(logs.get(0).get("id"), "rim_down_log");
        assertEquals("2", again.getString("gov_status"));
        assertNotEquals(logs.get(0).getString("taskno"), again.getString("taskno"));

        service.applyCurrentData(null, "4", "1", 50511L, "T5-WIN");
        // Two calls on the same day leave one log ending today, which with the past month's log
        // makes two for the tax number.
        service.applyCurrentData(null, "4", "1", 50511L, "T5-WIN");
        QFilter current = new QFilter("tax_no", "=", "T5-WIN").and("invoice_enddate", "=", DateUtils.trunc(new Date()));
        assertEquals(1, QueryServiceHelper.query("rim_down_log", "id", current.toArray()).size());
        assertEquals(2, QueryServiceHelper.query("rim_down_log", "id", new QFilter("tax_no", "=", "T5-WIN").toArray()).size());
    }
}

/*
 * Tests AwsCheckService.checkInvoice against the CloudServer stub. A toll invoice and a fully
 * digital invoice come back as typed data and are stored in rim_check_cache. A cached result is
 * served while the date and amount still match, and cloud errors keep their codes without being
 * cached. setUp points the dim_imc_config_fpy url at the stub and registers client credentials for
 * ORG only, so ORG_WITHOUT_CONFIG shows the behaviour without cloud configuration.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.type.TollInvoice;
import kd.imc.rim.common.utils.DateUtils;
import stubs.cloud.CloudServer;

class AwsCheckServiceTest {

    private static final long ORG = 40401L;
    private static final long ORG_WITHOUT_CONFIG = 40402L;
    private static DynamicObject url;
    private static DynamicObject cloudConfig;

    @BeforeAll
    static void setUp() throws IOException {
        RequestContext.copyAndSet(new RequestContext("1", ORG, "t", "http://127.0.0.1/"));
        // Credentials the stub will accept. The same pair is saved in er_bd_kdinvoicecloudcfg for
        // ORG, so only that org can reach the cloud.
        CloudServer.addClient("test4-client", "test4-secret");
        url = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        url.set("config_type", "dim_imc_config_fpy");
        url.set("config_key", "url");
        // The URL returned by start becomes the configured service url, so every check goes to the
        // stub.
        url.set("config_value", CloudServer.start());
        cloudConfig = BusinessDataServiceHelper.newDynamicObject("er_bd_kdinvoicecloudcfg");
        cloudConfig.set("org", ORG);
        cloudConfig.set("enable", true);
        cloudConfig.set("client_id", "test4-client");
        cloudConfig.set("client_secret", "test4-secret");
        SaveServiceHelper.save(new DynamicObject[]{url, cloudConfig});
    }

    @AfterAll
    static void tearDown() {
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", url.getLong("id")).toArray());
        DeleteServiceHelper.delete("er_bd_kdinvoicecloudcfg", new QFilter("id", "=", cloudConfig.getLong("id")).toArray());
    }

    /**
     * Builds a CheckParam with the org passed through the ext map under orgId. A null amount stays
     * null instead of becoming zero.
     */
    private static CheckResult check(long orgId, String code, String no, long awsType, String date, String amount,
                                     String checkCode) {
        Map<String, Object> ext = new HashMap<>();
        ext.put("orgId", orgId);
        return new AwsCheckService().checkInvoice(new CheckParam(code, no, awsType, DateUtils.stringToDate(date),
                amount == null ? null : new BigDecimal(amount), checkCode, ext));
    }

    private static DynamicObject cache(String invoiceNo) {
        return QueryServiceHelper.queryOne("rim_check_cache", "result", new QFilter("invoice_no", "=", invoiceNo).toArray());
    }

    @Test
    void tollAndFullyDigitalInvoicesComeBackTypedAndAreCached() {
        // Type 15 with a 20-digit check code and no amount.
        CheckResult toll = check(ORG, "044002300411", "40000001", 15, "2024-03-05", null, "12345678904411000001");
        assertEquals("0000", toll.getErrcode());
        // The data comes back as a TollInvoice whose items are JSON lines.
        TollInvoice invoice = (TollInvoice) toll.getData();
        assertEquals("91440300MA5T4B001X", invoice.getBuyerTaxNo());
        assertEquals(new BigDecimal("95.24"), invoice.getInvoiceAmount());
        JSONObject line = invoice.getItems().getJSONObject(0);
        assertEquals("粤B4T001", line.getString("vehPlate"));
        assertEquals("客车", line.getString("specModel"));
        // The line's end date is parsed into a Date, not left as text.
        assertEquals(DateUtils.stringToDate("2024-03-02"), line.getDate("endDate"));
        assertNotNull(cache("40000001"));

        // Fully digital invoice: empty invoice code, a 20-digit number and type 27. Its data is a
        // plain JSONObject carrying the ELECTRIC_ORDINARY code.
        CheckResult digital = check(ORG, "", "24442000000040000002", 27, "2024-04-10", "212", null);
        JSONObject data = (JSONObject) digital.getData();
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), data.getLong("invoiceType"));
        JSONObject item = data.getJSONArray("items").getJSONObject(0);
        assertEquals("V1", item.getString("specModel"));
        // compareTo instead of equals, so a unit price of 100 passes at any scale.
        assertEquals(0, new BigDecimal("100").compareTo(item.getBigDecimal("unitPrice")));
        assertNotNull(cache("24442000000040000002"));
    }

    @Test
    void aCachedResultIsReusedOnlyWhileItMatches() {
        assertEquals("0000", check(ORG, "4400231130", "40000003", 4, "2024-05-20", "1000", null).getErrcode());
        // an org without cloud configuration gets the cached result: the cloud is not asked again
        CheckResult cached = check(ORG_WITHOUT_CONFIG, "4400231130", "40000003", 4, "2024-05-20", "1000.00", null);
        assertEquals("0000", cached.getErrcode());
        assertEquals("91440300MA5T4S003Y", ((JSONObject) cached.getData()).getString("salerTaxNo"));

        // The same number with a different date gives 1005 and no data.
        CheckResult changed = check(ORG, "4400231130", "40000003", 4, "2024-05-21", "1000", null);
        assertEquals("1005", changed.getErrcode());
        assertNull(changed.getData());
    }

    @Test
    void cloudErrorsKeepTheirCodesAndAreNotCached() {
        // The stub answers 49999999 with 0009. Its description starts with 查验失败, and nothing is
        // cached.
        CheckResult unknown = check(ORG, "044002300411", "49999999", 15, "2024-03-05", null, "000001");
        assertEquals("0009", unknown.getErrcode());
        assertTrue(unknown.getDescription().startsWith("查验失败"));
        assertNull(cache("49999999"));

        // With no cloud configuration and no cached result, the error is A0201.
        CheckResult noConfig = check(ORG_WITHOUT_CONFIG, "044002300411", "49999999", 15, "2024-03-05", null, "000001");
        assertEquals("A0201", noConfig.getErrcode());
    }
}

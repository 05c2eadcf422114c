/*
 * Covers VerifyUtil's configured checks and its status updates. Levels come from rim_verify config
 * rows, one per rule key, and an invoice's errorLevel is the lowest level among the rules it
 * breaks. Check 1, person 2 and sequence 2 give "1", while messages are joined with ";". Further
 * tests check the person and blacklist rules on plain maps. The last test checks that
 * updateDataStatus and updateBatchDataStatus mark an invoice and its linked rows deleted and
 * restore values kept in ext_info. Each test sets the context user to 7101, which later becomes
 * the stored creator.
 */
package kd.imc.rim.common.invoice.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.TenantUtils;

class VerifyUtilTest {

    @BeforeEach
    void context() {
        RequestContext.copyAndSet(new RequestContext("7101", 9101L, "t1", "http://127.0.0.1/"));
    }

    /**
     * Reads fieldValues as alternating field names and values, saves once and returns the object
     * with its id.
     */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Every invoice shares code "VU01", so numbers 00000101 and 00000102 count as consecutive for
     * the sequence rule.
     */
    static DynamicObject invoice(String serialNo, String no, String saler, String buyer, String checkStatus) {
        return save("rim_invoice", "serial_no", serialNo, "tenant_no", TenantUtils.getTenantNo(), "invoice_type", 3L,
                "invoice_code", "VU01", "invoice_no", no, "saler_tax_no", saler, "buyer_name", buyer, "check_status", checkStatus);
    }

    /**
     * Reads one field of the row with the given serial number and fails if no such row exists.
     */
    private static String value(String entity, String serialNo, String field) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter("serial_no", "=", serialNo).toArray()).getString(field);
    }

    /**
     * Result rows carry their serial number under "serial_no" or "serialNo", so both keys are
     * tried, and a later row replaces an earlier one with the same serial number.
     */
    private static Map<String, JSONObject> bySerial(JSONArray result) {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < result.size(); i++) {
            JSONObject json = result.getJSONObject(i);
            map.put(json.getString(json.containsKey("serial_no") ? "serial_no" : "serialNo"), json);
        }
        return map;
    }

    @Test
    void invoicesGetTheMostSevereLevelOfTheConfiguredRules() {
        // Each pair is a rule key and its level, and a lower number counts as more severe.
        String[][] rules = {{"check", "1"}, {"person", "2"}, {"tax_blacklist", "0"}, {"sequence_no", "2"}};
        for (String[] rule : rules) {
            save("invsm_param_configuration", "config_type", "rim_verify", "config_key", rule[0], "config_value", rule[1]);
        }
        try {
            // The type "1" row gives VU-C a message built from case_nature in brackets and the
            // trimmed case_detail. The type "4" row for VU-S2 gives VU-A and VU-B no blacklist
            // message.
            save("rim_black_list_data", "tax_payer_no", "VU-S1", "black_list_type", "1", "case_nature", "虚开", "case_detail", " 详情 ");
            save("rim_black_list_data", "tax_payer_no", "VU-S2", "black_list_type", "4", "case_nature", "已撤销");
            // VU-A is unchecked ("0"), has a personal buyer name and is consecutive with VU-B.
            // That gives levels 1, 2 and 2, so the result is "1".
            DynamicObject a = invoice("VU-A", "00000101", "VU-S2", "张三", "0");
            invoice("VU-B", "00000102", "VU-S2", "某某有限公司", "1");
            invoice("VU-C", "00000500", "VU-S1", "某某有限公司", "1");
            Map<String, Object> param = new HashMap<>();
            Map<String, JSONObject> result = bySerial(VerifyUtil.verifyBySerialNos(param, Arrays.asList("VU-A", "VU-B", "VU-C"), false));
            assertEquals("1", result.get("VU-A").getString("errorLevel"));
            assertEquals("发票未查验;购方为个人;与发票00000102连号", result.get("VU-A").getString("validateMessage"));
            assertEquals("2", result.get("VU-B").getString("errorLevel"));
            assertEquals("与发票00000101连号", result.get("VU-B").getString("validateMessage"));
            assertEquals("0", result.get("VU-C").getString("errorLevel"));
            assertEquals("销方为税局公示的涉[虚开]违法失信纳税人:详情", result.get("VU-C").getString("validateMessage"));

            // 未查验暂存的航空客票：金额取暂存明细，转换后输出
            DynamicObject u = save("rim_invoice_uncheck", "serial_no", "VU-U", "invoice_type", 12L, "buyer_name", "李四",
                    "invoice_detail_tag", "{\"detail\":{\"serial_no\":\"VU-U\",\"total_amount\":\"100\",\"total_tax_amount\":\"8.26\"},\"file\":{\"pdf_url\":\"u.pdf\"}}");
            result = bySerial(VerifyUtil.verifyByMainIds(param, Collections.singletonList(a.getLong("id")),
                    Collections.singletonList(u.getLong("id")), true));
            assertEquals(a.getLong("id"), result.get("VU-A").getLongValue("mainId"));
            // The stored type 3 comes out as invoiceType "4" in this form of the result.
            assertEquals("4", result.get("VU-A").getString("invoiceType"));
            assertEquals("1", result.get("VU-A").getString("errorLevel"));
            // The amount is total minus tax from the stored detail: 100 - 8.26 = 91.74.
            assertEquals(new BigDecimal("91.74"), result.get("VU-U").getBigDecimal("invoiceAmount"));
            assertEquals("u.pdf", result.get("VU-U").getString("pdfUrl"));
            // Only the unchecked message appears, and buyer 李四 adds no person message for type 12,
            // matching the isPersonInvoice case for type 12 below.
            assertEquals("发票未查验", result.get("VU-U").getString("validateMessage"));
            JSONArray data = (JSONArray) VerifyUtil.noVerify(Collections.singletonList(a.getLong("id")),
                    Collections.singletonList(u.getLong("id")), "r").get("data");
            // noVerify returns both rows but leaves errorLevel unset.
            assertEquals(2, data.size());
            assertNull(data.getJSONObject(0).get("errorLevel"));
        } finally {
            // The rule rows are removed even if an assertion fails, so other tests do not see
            // them.
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("config_type", "=", "rim_verify").toArray());
        }
    }

    @Test
    void personAndBlacklistFollowTheRowsAndPatterns() {
        Map<String, Object> map = new HashMap<>();
        map.put("invoice_type", 3L);
        map.put("buyer_tax_no", "110101199003070011");
        // An ID-card-like tax number counts as a person and a credit-code-like one does not. With
        // a phone-like number the buyer name decides: a hospital or a named shop is not a person,
        // but a bare "便利店" is.
        assertTrue(VerifyUtil.isPersonInvoice(map));
        map.put("buyer_tax_no", "91310000MA1FL0000X");
        assertFalse(VerifyUtil.isPersonInvoice(map));
        map.put("buyer_tax_no", "13800138000");
        map.put("buyer_name", "北京市第一医院");
        assertFalse(VerifyUtil.isPersonInvoice(map));
        map.put("buyer_name", "王小二便利店");
        assertFalse(VerifyUtil.isPersonInvoice(map));
        map.put("buyer_name", "便利店");
        assertTrue(VerifyUtil.isPersonInvoice(map));
        map.put("invoice_type", 12L);
        assertFalse(VerifyUtil.isPersonInvoice(map));

        // With no case_nature, the expected message takes the text before "经" as the bracketed
        // name and the text after the colon as the detail.
        save("rim_black_list_data", "tax_payer_no", "VU-S3", "black_list_type", "2",
                "case_detail", "甲公司经国家税务局检查，主要存在以下问题:虚开发票");
        // The tax number is empty, so the seller is found through saler_id_no.
        map.put("saler_tax_no", "");
        map.put("saler_id_no", "VU-S3");
        assertEquals("销方为税局公示的涉[甲公司]违法失信纳税人:虚开发票", VerifyUtil.isTaxBlackListInvoice(map));
        map.put("saler_id_no", "VU-S4");
        assertNull(VerifyUtil.isTaxBlackListInvoice(map));
    }

    @Test
    void failedInvoicesAreMarkedDeletedAndTheirOriginalStateRestored() {
        DynamicObject main = invoice("VU-D", "1", "VU-S5", "", "1");
        // ext_info keeps the values updateDataStatus restores later: previous original state 1 and
        // previous receiver 55.
        main.set("ext_info", "{\"prevOriginalState\":\"1\",\"prevReceiver\":55}");
        main.set("invoice_info", "a|or_0");
        SaveServiceHelper.save(new DynamicObject[]{main});
        save("rim_inv_special", "serial_no", "VU-D", "tenant_no", TenantUtils.getTenantNo());
        save("rim_invoice_file", "serial_no", "VU-D");
        save("rim_invoice_uncheck", "serial_no", "VU-D");
        invoice("VU-E", "2", "VU-S5", "", "1");

        // With verify_save set to "0", updateDataStatus leaves delete at its empty value. The
        // config is deleted right after, so the next call runs without it.
        DynamicObject config = save("invsm_param_configuration", "config_type", "rim_config", "config_key", "verify_save", "config_value", "0");
        VerifyUtil.updateDataStatus("0", "VU-D", 3L, true);
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", config.getLong("id")).toArray());
        assertEquals("", value("rim_invoice", "VU-D", "delete"));

        // The extra argument 66 becomes rim_user_id. delete and original_state become "1",
        // receiver 55 comes back, "or_0" in invoice_info turns into "or_1" and ext_info is emptied
        // to "{}".
        VerifyUtil.updateDataStatus("0", "VU-D", 3L, true, 66L);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(main.getLong("id"), "rim_invoice");
        assertEquals("1|1|55|a|or_1|{}", stored.getString("delete") + "|" + stored.getString("original_state") + "|"
                + stored.getLong("receiver") + "|" + stored.getString("invoice_info") + "|" + stored.getString("ext_info"));
        assertEquals(7101L, stored.getLong("creator"));
        assertEquals(66L, stored.getLong("rim_user_id"));
        assertEquals("1|1|1|1", value("rim_inv_special", "VU-D", "delete") + "|" + value("rim_inv_special", "VU-D", "original_state")
                + "|" + value("rim_invoice_file", "VU-D", "original_state") + "|" + value("rim_invoice_uncheck", "VU-D", "delete"));

        // The map is keyed by check status "4", and its values hold serial numbers, here the
        // single VU-E.
        Map<String, StringBuilder> verifyMap = new HashMap<>();
        verifyMap.put("4", new StringBuilder("VU-E"));
        VerifyUtil.updateBatchDataStatus(verifyMap);
        assertEquals("1", value("rim_invoice", "VU-E", "delete"));
    }
}

/*
 * Tests TenantUtils lookups over an org tree that the test builds itself. Head has the company and
 * tax records, while branch and shop sit under it through bdm_org's parent and dot-separated
 * longnumber. Lookups from an org without its own tax number climb to the nearest ancestor's.
 * Misses give 0, an empty list or null. A second test shows that useNewTaxOrg depends on whether
 * an org business numbered "40" exists.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TenantUtilsTest {

    /**
     * Reads fieldValues as name/value pairs, saves the object and returns it with its generated
     * id.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void orgsFindTheirTaxNumbersDownTheTreeAndBack() {
        long head = save("bos_org", "number", "TEN-HEAD", "name", "Head").getLong("id");
        long branch = save("bos_org", "number", "TEN-BRANCH", "name", "Branch").getLong("id");
        DynamicObject company = save("bdm_enterprise_baseinfo", "org", head, "number", "TEN-TAX-1", "name", "Head Co",
                "authtype", "4", "taxusername", "user1", "taxpassword", "secret1");
        // longnumber lists ancestor ids joined by dots, for example "<head>.<branch>". Only head
        // links a company through epinfo.
        save("bdm_org", "id", head, "longnumber", head + "", "epinfo", company.getLong("id"));
        save("bdm_org", "id", branch, "longnumber", head + "." + branch, "parent", head);
        save("bastax_taxorg", "org", head, "unifiedsocialcode", "TEN-TAX-1", "taxpayer", "Head Co");
        save("bdm_third_org", "third_org_no", "TEN-EXT", "org_no", "TEN-BRANCH");
        // Both settings share one tax number. The ischeck "1" row is the one expected as the
        // default, which is why bank-1 comes back later.
        save("sim_invoice_setting", "taxno", "TEN-TAX-1", "invoiceaddr", "addr-2", "ischeck", "0");
        save("sim_invoice_setting", "taxno", "TEN-TAX-1", "invoiceaddr", "addr-1", "openuserbank", "bank-1", "ischeck", "1");
        long user = save("bos_user", "name", "TEN-Alice").getLong("id");

        // the branch has no company of its own and takes its nearest ancestor's
        Map<String, String> branchInfo = TenantUtils.getCompanyNameAndTaxNoByOrgId(branch);
        assertEquals("TEN-TAX-1", branchInfo.get("taxNo"));
        assertEquals("Head Co", branchInfo.get("name"));
        // dkType is taken from the company's authtype "4".
        assertEquals("4", branchInfo.get("dkType"));
        assertEquals(Long.valueOf(head), TenantUtils.getOrgByNumberOrTaxNo("TEN-HEAD", null));
        // With no org numbered "TEN-NONE", the lookup falls back to the tax number.
        assertEquals(Long.valueOf(head), TenantUtils.getOrgByNumberOrTaxNo("TEN-NONE", "TEN-TAX-1"));
        assertEquals(Long.valueOf(branch), TenantUtils.getOrgByThirdOrgNo("TEN-EXT"));
        // Child org ids come back in order, head first, then branch.
        assertEquals(Arrays.asList(head, branch), TenantUtils.queryChildOrgIdList("TEN-TAX-1"));
        // a company with an empty tax number also takes its ancestor's
        long shop = save("bos_org", "number", "TEN-SHOP", "name", "Shop").getLong("id");
        DynamicObject shopCompany = save("bdm_enterprise_baseinfo", "org", shop, "number", "", "name", "Shop Co");
        save("bdm_org", "id", shop, "longnumber", head + "." + shop, "parent", head, "epinfo", shopCompany.getLong("id"));
        assertEquals("TEN-TAX-1", TenantUtils.getCompanyNameAndTaxNoByOrgId(shop).get("taxNo"));
        // An unknown tax number falls back to the org's nearest ancestor with a tax record, which
        // is head.
        assertEquals(Long.valueOf(head), TenantUtils.getTaxOrgId(branch, "TEN-UNKNOWN"));
        assertEquals("TEN-TAX-1", TenantUtils.getTaxNoByTaxOrgId(head));
        // The password is returned under the key "passWord", taken from taxpassword.
        assertEquals("secret1", TenantUtils.getTaxInfo("TEN-TAX-1").get("passWord"));
        assertEquals("Head Co", TenantUtils.getCompanyNameByTaxNo("TEN-TAX-1"));
        assertEquals("bank-1", TenantUtils.getDefaultAddrPhoneAccoutByOrgId(branch).get("openuserbank"));
        assertEquals(Long.valueOf(user), TenantUtils.getUserId("TEN-Alice"));

        // Each miss gives a fixed empty value: 0 for an id, an empty list, null for tax info.
        assertEquals(Long.valueOf(0L), TenantUtils.getOrgByNumberOrTaxNo("TEN-NONE", "TEN-TAX-NONE"));
        assertTrue(TenantUtils.queryChildOrgList("TEN-TAX-NONE").isEmpty());
        assertNull(TenantUtils.getTaxInfo("TEN-TAX-NONE"));
        assertEquals(Long.valueOf(0L), TenantUtils.getUserId("TEN-Nobody"));
    }

    @Test
    void theNewTaxOrgsAreUsedOnceTheOrgBusinessNumbered40Exists() {
        assertFalse(TenantUtils.useNewTaxOrg());
        // Saving a bos_org_biz row numbered "40" is enough to switch useNewTaxOrg to true.
        save("bos_org_biz", "fnumber", "40", "fname", "Tax");
        assertTrue(TenantUtils.useNewTaxOrg());
    }
}

/*
 * Fills the creator, organization and receiving user on an invoice record, either overwriting them
 * or filling only empty ones.
 */
package kd.imc.rim.common.invoice.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 发票保存
 */
public class InvoiceSaveService {

    /**
     * 设置发票的用户（创建人）、组织和收票用户（rim_user）；cover 为 false 时只填空值
     */
    public void setUserAndOrg(String userId, String orgId, Long rimUser, DynamicObject invoice, boolean cover) {
        // A creator of 0 counts as unset; with cover true the creator is set to whatever userId
        // parses to, without a positive check.
        if (cover || invoice.getLong("creator") == 0L) {
            invoice.set("creator", DynamicObjectUtil.getDynamicObjectLongValue(userId));
        }
        Long org = DynamicObjectUtil.getDynamicObjectLongValue(orgId);
        // A non-positive parsed org never replaces the stored organization, even when cover is
        // true.
        if (org > 0L && (cover || invoice.getLong("org_id") == 0L)) {
            invoice.set("org", org);
        }
        // A null or non-positive rimUser leaves rim_user unchanged.
        if (rimUser != null && rimUser > 0L && (cover || invoice.getLong("rim_user_id") == 0L)) {
            invoice.set("rim_user", rimUser);
        }
    }
}

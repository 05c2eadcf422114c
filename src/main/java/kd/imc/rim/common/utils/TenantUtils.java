/*
 * Resolves organisations and their tax identities from platform base-data entities. It finds an
 * organisation by code, tax number or third-party code, a tax organisation by unified social
 * credit code, and the name, tax number and auth type of an organisation.
 * getCompanyNameAndTaxNoByOrgId is the central lookup: it checks a cache first, falls back to the
 * nearest ancestor with a tax number along the long number, and caches complete results. The
 * child-organisation queries build on it, walking the parent tree recursively so that children
 * without a tax number inherit the parent's, and can then filter by tax number. Many lookups catch
 * exceptions and return 0, an empty string, an empty map or null instead of throwing.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.compress.utils.Lists;

public class TenantUtils {
    private static final Log logger = LogFactory.getLog(TenantUtils.class);
    /**
     * Both getTenantNo overloads return this value whatever their argument; it is a single space,
     * not an empty string.
     */
    public final static String DEF_TENANT_NO = " ";

    /**
     * Cache key prefix; the organisation id is appended directly, so org 1001 gives the key
     * cache_org_taxinfo1001.
     */
    private static String cache_org_taxinfo = "cache_org_taxinfo";

    /**
     * Timeout value passed to CacheHelper.put when organisation tax info is cached.
     */
    private static int cache_time_out = 300;

    /**
     * orgId is ignored.
     */
    public static final String getTenantNo(Long orgId) {
        return DEF_TENANT_NO;

    }

    public static final String getTenantNo() {
        return DEF_TENANT_NO;
    }

    //根据组织编码或者纳税人识别号获取组织
    public static final Long getOrgByNumberOrTaxNo(String orgNumber, String taxNo) {
        // Tries the organisation code against bos_org first, then the tax number against the
        // org_id of bdm_enterprise_baseinfo, and returns 0 when neither yields an id. A failure in
        // the code lookup is logged and falls through to the tax number, but an exception in the
        // tax-number lookup is not caught.
        logger.info("根据组织编码或者税号获取组织{},{}", orgNumber, taxNo);
        if (!StringUtils.isEmpty(orgNumber)) {
            try {
                QFilter filter = new QFilter("number", "=", orgNumber);
                // At most two keys are fetched and the first is taken, so if codes are duplicated
                // the winner depends on query order.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{filter}, null, 2);
                if (!CollectionUtils.isEmpty(pks)) {
                    return (Long)pks.get(0);
                } else {
                    logger.info("组织编码{}不存在", orgNumber);
                }
            } catch (Exception e) {
                logger.info("组织编码{}查询组织失败:{}", orgNumber, e.getMessage());
            }

        }


        if (!StringUtils.isEmpty(taxNo)) {
            QFilter filter = new QFilter("number", "=", taxNo);
            DynamicObjectCollection collection = QueryServiceHelper.query("bdm_enterprise_baseinfo", "org_id", new QFilter[]{filter});
            if (!CollectionUtils.isEmpty(collection)) {
                // A non-positive org_id counts as no match and falls through to the log line and
                // 0.
                long orgId = BigDecimalUtil.transDecimal(collection.get(0).get("org_id")).longValue();
                if (orgId > 0) {
                    return orgId;
                }
            }
            logger.info("税号没有对应组织:{}", taxNo);
        }
        return 0L;
    }

    /**
     * Resolves a third-party code through bdm_third_org. A positive orgid on that record wins;
     * otherwise its org_no is resolved against bos_org. Blank input, a missing record, an unknown
     * org_no or any exception returns 0.
     */
    public static final Long getOrgByThirdOrgNo(String thirdOrg) {
        try {
            if (!StringUtils.isEmpty(thirdOrg)) {
                QFilter idFilter = new QFilter("third_org_no", "=", thirdOrg);
                DynamicObject thirdOrgObject = QueryServiceHelper.queryOne("bdm_third_org", "id,third_org_no,org_no,orgid", new QFilter[]{idFilter});
                if (thirdOrgObject != null) {
                    Long orgid = thirdOrgObject.getLong("orgid");
                    if (orgid != null && orgid > 0) {
                        return orgid;
                    }
                    String orgNumber = thirdOrgObject.getString("org_no");
                    QFilter filter = new QFilter("number", "=", orgNumber);
                    List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{filter}, null, 2);
                    if (!CollectionUtils.isEmpty(pks)) {

                        return (Long)pks.get(0);
                    } else {
                        logger.info("组织编码{}不存在", orgNumber);
                    }
                }
            }
        } catch (Exception e) {
            logger.info("外部组织编码{}查询组织失败:{}", thirdOrg, e.getMessage());
        }

        return 0L;
    }

    public final static Boolean useNewTaxOrg() {
        // True only when the cache-backed load returns a non-null, non-empty map of bos_org_biz
        // rows with fnumber 40.
        QFilter f1 = new QFilter("fnumber", "=", "40");
        Map<Object, DynamicObject> orgBizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "id,fnumber,fname", new QFilter[]{f1}, null);
        return orgBizMap != null && !orgBizMap.isEmpty();
    }

    /**
     * Tries the buyer tax number first. If that finds nothing, it uses the organisation's own tax
     * number, but skips it when it equals buyerTaxNo because that lookup already failed. For
     * example, if buyer A fails and the org's tax number is B, B is looked up; if the org's tax
     * number is also A, the result is 0.
     */
    public static final Long getTaxOrgId(Long orgId, String buyerTaxNo) {

        if (StringUtils.isNotEmpty(buyerTaxNo)) {
            Long org = getTaxOrgIdByTaxNo(buyerTaxNo);
            if (org > 0) {
                return org;
            }

        }

        String orgTaxNo = getTaxNoByOrgId(orgId);
        if (orgTaxNo != null && !orgTaxNo.equals(buyerTaxNo)) {
            return getTaxOrgIdByTaxNo(orgTaxNo);

        }

        return 0L;

    }

    /**
     * Same as the fallback above, using only the organisation's tax number; a blank tax number
     * gives 0.
     */
    public static final Long getTaxOrgId(Long orgId) {
        String orgTaxNo = getTaxNoByOrgId(orgId);
        if (StringUtils.isNotEmpty(orgTaxNo)) {
            return getTaxOrgIdByTaxNo(orgTaxNo);
        }
        return 0L;


    }

    /**
     * Queries bastax_taxorg by unified social credit code, but only when that entity exists in the
     * metadata. Blank input, a missing entity, no match or an exception all return 0.
     */
    public static final Long getTaxOrgIdByTaxNo(String taxNo) {
        Long orgId = 0L;
        try {
            if (StringUtils.isNotEmpty(taxNo)) {
                if (MetadataUtil.exists("bastax_taxorg")) {
                    QFilter filter = new QFilter("unifiedsocialcode", "=", taxNo);
                    DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org", new QFilter[]{filter});
                    if (taxOrg != null) {
                        // The org field value is turned into a Long by the helper; if no row
                        // matches, orgId stays 0.
                        orgId = DynamicObjectUtil.getDynamicObjectLongValue(taxOrg.get("org"));
                    }
                    logger.info("获取税务组织{}税号{}", orgId, taxNo);
                } else {
                    logger.info("获取税务组织失败:bastax_taxorg不存在," + taxNo);
                }

            }
            return orgId;
        } catch (Exception e) {
            logger.error("获取税务组织失败:" + taxNo, e);
        }
        return orgId;

    }

    /**
     * Reverse lookup from a tax organisation's org id to its unified social credit code. A null
     * id, no row or an exception gives an empty string.
     */
    public static final String getTaxNoByTaxOrgId(Long taxOrgId) {
        try {
            if (taxOrgId == null) {
                return "";
            }

            QFilter filter = new QFilter("org", "=", taxOrgId);
            DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode", new QFilter[]{filter});
            if (taxOrg == null) {
                return "";
            }
            return taxOrg.getString("unifiedsocialcode");
        } catch (Exception e) {
        }

        return "";

    }

    /**
     * Fills taxNo and name from bastax_taxorg. The map stays empty when the id is null, no row
     * matches or the query throws.
     */
    public static Map<String, String> getCompanyNameAndTaxNoByTaxOrgId(Long taxOrgId) {

        Map<String, String> map = new HashMap<>(4);
        try {
            if (taxOrgId != null) {

                QFilter filter = new QFilter("org", "=", taxOrgId);
                DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "taxpayer,unifiedsocialcode", new QFilter[]{filter});
                if (taxOrg != null) {
                    map.put("taxNo", taxOrg.getString("unifiedsocialcode"));
                    map.put("name", taxOrg.getString("taxpayer"));
                }
            }

        } catch (Exception e) {
        }

        return map;

    }

    public static final String getTaxNoByOrgId(Long orgId) {
        if (orgId == null) {
            // A null id returns null here, while getTaxNoByTaxOrgId returns an empty string in the
            // same case.
            return null;
        }

        Map<String, String> map = getCompanyNameAndTaxNoByOrgId(orgId);
        // Can also be null when the organisation was not found, because the map then has no taxNo
        // key.
        String taxNo = map.get("taxNo");

        logger.info("获取组织{}税号{}", orgId, taxNo);
        return taxNo;
    }

    /**
     * Returns taxNo, name and dkType for an organisation. A cached JSON entry is used when
     * present; otherwise bdm_org is read, using the org's own enterprise info if it has a tax
     * number, or else the deepest ancestor that has one. The map stays empty if the org is
     * missing, or if it lacks a tax number and its long number has no dot.
     */
    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(Long orgId) {
        //获取公司主体信息

        Map<String, String> map = new HashMap<>(4);

        //先查缓存
        String str = CacheHelper.get(cache_org_taxinfo + orgId);
        // A cache hit is returned without querying, so changes to org data appear only after the
        // entry expires.
        if (StringUtils.isNotEmpty(str)) {
            JSONObject json = JSONObject.parseObject(str);

            map.put("taxNo", json.getString("taxNo"));
            map.put("name", json.getString("name"));
            map.put("dkType", json.getString("dkType"));

            return map;
        }

        QFilter filter = new QFilter("id", "=", orgId);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org", "id,longnumber,epinfo.name as name,epinfo.number as tax_no,epinfo.authtype as authtype", new QFilter[]{filter});
        if (!CollectionUtils.isEmpty(collection)) {
            DynamicObject obj = collection.get(0);
            String taxNo = obj.getString("tax_no");
            if (StringUtils.isNotEmpty(taxNo)) {
                // 有自己的税号，直接使用
                map.put("taxNo", taxNo);
                map.put("name", obj.getString("name"));
                map.put("dkType", obj.getString("authtype"));
            } else {

                // 取长编码上最近一级有税号的上级组织
                String longnumber = obj.getString("longnumber");
                // Without a dot there are no ancestors to search, so nothing is put into the map.
                if (StringUtils.isNotEmpty(longnumber) && longnumber.indexOf('.') != -1) {
                    String[] orgs = longnumber.split("\\.");
                    Long[] longNumbers = new Long[orgs.length];
                    int i = 0;
                    for (String org : orgs) {
                        // Each long-number segment is parsed as an org id; a non-numeric segment
                        // throws NumberFormatException, which this method does not catch.
                        longNumbers[i++] = Long.parseLong(org);
                    }
                    // The id list includes the org itself, which has no tax number, so only
                    // ancestors can be selected.
                    QFilter filter2 = new QFilter("id", "in", longNumbers);
                    DynamicObjectCollection collection2 = QueryServiceHelper.query("bdm_org",
                            "id,longnumber,epinfo.name as name,epinfo.number as tax_no,epinfo.authtype as authtype", new QFilter[]{filter2}, "longnumber");
                    // Reset so that the map gets empty strings rather than nulls when no ancestor
                    // has a tax number.
                    taxNo = "";
                    String taxName = "";
                    String dkType = "";
                    int longNumberLength = 0;
                    for (DynamicObject obj2 : collection2) {
                        String taxNo2 = obj2.getString("tax_no");
                        int leng = obj2.getString("longnumber").length();
                        // The longest long number is the deepest ancestor, so it wins. For
                        // example, ids 1.5.9 where 1 and 5 have tax numbers give 5's values.
                        if (StringUtils.isNotEmpty(taxNo2) && leng > longNumberLength) {
                            longNumberLength = leng;
                            taxNo = taxNo2;
                            taxName = obj2.getString("name");
                            dkType = obj2.getString("authtype");
                        }
                    }
                    map.put("taxNo", taxNo);
                    map.put("name", taxName);
                    map.put("dkType", dkType);
                }

            }

        }

        //填充缓存
        if (StringUtils.isNotEmpty(map.get("taxNo")) && StringUtils.isNotEmpty(map.get("name"))) {
            // An entry is cached only when both tax number and name are non-empty, so unresolved
            // orgs are queried again on every call.
            CacheHelper.put(cache_org_taxinfo + orgId, SerializationUtils.toJsonString(map), cache_time_out);
        }
        return map;
    }

    /**
     * Builds a flat depth-first list: the org itself, its tax info plus orgId, then every
     * descendant through child. The emptiness check always passes because orgId was just put, so
     * an org with no tax info still gives one entry.
     */
    public static final List<Map<String, String>> queryChildOrgList(Long orgId) {
        List<Map<String, String>> resultList = new ArrayList<>(16);
        Map<String, String> map = getCompanyNameAndTaxNoByOrgId(orgId);
        map.put("orgId", orgId + "");
        if (!CollectionUtils.isEmpty(map)) {
            resultList.add(map);
            child(orgId, map, resultList);
        }
        return resultList;
    }

    /**
     * Finds the org through bdm_enterprise_baseinfo, then keeps only entries whose taxNo equals
     * the argument. This drops descendants that carry a different tax number of their own. It
     * returns an empty list when no org is found.
     */
    public static final List<Map<String, String>> queryChildOrgList(String taxNo) {
        Long orgId = getOrgByNumberOrTaxNo(null, taxNo);
        if (orgId <= 0) {
            return Lists.newArrayList();
        }
        List<Map<String, String>> orgMap = queryChildOrgList(orgId);
        if (!CollectionUtils.isEmpty(orgMap) && StringUtils.isNotEmpty(taxNo)) {
            orgMap.removeIf(map -> !StringUtils.equals(map.get("taxNo"), taxNo));
        }
        return orgMap;
    }

    public static final List<Long> queryChildOrgIdList(String taxNo) {
        List<Map<String, String>> orgMap = queryChildOrgList(taxNo);
        if (CollectionUtils.isEmpty(orgMap)) {
            return Lists.newArrayList();
        }
        // Entries with a blank orgId are skipped; the rest are parsed to Long.
        return orgMap.stream().map(s -> s.get("orgId"))
                .filter(StringUtils::isNotEmpty)
                .map(Long::parseLong)
                .collect(Collectors.toList());

    }

    /**
     * Gives the same tree as queryChildOrgList(orgId), filtered by the tax organisation's code. If
     * that code comes back blank, from a null id, no row or an error, the list is returned
     * unfiltered.
     */
    public static final List<Map<String, String>> queryChildOrgList(Long orgId, Long taxOrgId) {
        List<Map<String, String>> orgMap = queryChildOrgList(orgId);
        String taxNo = getTaxNoByTaxOrgId(taxOrgId);
        if (!CollectionUtils.isEmpty(orgMap) && StringUtils.isNotEmpty(taxNo)) {
            orgMap.removeIf(map -> !StringUtils.equals(map.get("taxNo"), taxNo));
        }
        return orgMap;
    }

    /**
     * Recursive depth-first walk over bdm_org children, ordered by longnumber. A child without its
     * own tax number copies taxNo and name from the parent's map, so inheritance passes down. For
     * example, a grandchild of a taxed org with no tax numbers in between gets that org's values.
     * dkType is not carried into child entries.
     */
    private static void child(Long parentId, Map<String, String> parentTaxInfo, List<Map<String, String>> resultList) {

        // The parent id is compared in string form.
        QFilter filter = new QFilter("parent", "=", String.valueOf(parentId));
        DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org", "id,longnumber,epinfo.name as name,epinfo.number as tax_no", new QFilter[]{filter}, "longnumber");
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        for (DynamicObject obj : collection) {
            Map<String, String> map = new HashMap<>(4);
            Long orgId = obj.getLong("id");
            map.put("orgId", orgId + "");
            String taxNo = obj.getString("tax_no");
            if (StringUtils.isNotEmpty(taxNo)) {
                // 有自己的税号，直接使用
                map.put("taxNo", taxNo);
                map.put("name", obj.getString("name"));
            } else {
                map.put("taxNo", parentTaxInfo.get("taxNo"));
                map.put("name", parentTaxInfo.get("name"));
            }
            resultList.add(map);
            child(orgId, map, resultList);
        }
    }

    /**
     * Returns taxNo, dkType, userName and passWord for a tax number, decoding the stored username
     * and password with the platform encrypter. userName holds the stored value until it is
     * replaced by the decoded one, and passWord is absent when the stored password is blank. Blank
     * input, no match or any exception returns null.
     */
    public static Map<String, String> getTaxInfo(String taxNo) {

        if (StringUtils.isNotEmpty(taxNo)) {
            try {

                QFilter filter = new QFilter("number", "=", taxNo);
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bdm_enterprise_baseinfo", "number,authtype,taxusername,taxpassword",
                        new QFilter[]{filter});

                if (obj == null) {
                    return null;
                }

                Map<String, String> result = new HashMap<>(4);
                result.put("taxNo", obj.getString("number"));
                result.put("dkType", obj.getString("authtype"));
                result.put("userName", obj.getString("taxusername"));
                String taxusername = obj.getString("taxusername");
                String taxpassword = obj.getString("taxpassword");
                if (StringUtils.isNotEmpty(taxusername)) {
                    String userName = EncrypterFactory.getEncrypter().decode(taxusername);
                    result.put("userName", userName);
                }
                if (StringUtils.isNotEmpty(taxpassword)) {
                    String passwd = EncrypterFactory.getEncrypter().decode(taxpassword);
                    result.put("passWord", passwd);
                }

                return result;
            } catch (Exception e) {
                logger.info("获取企业信息失败:" + taxNo + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns the enterprise name for a tax number, or an empty string for blank input, no match
     * or an exception.
     */
    public static String getCompanyNameByTaxNo(String taxNo) {

        if (StringUtils.isNotEmpty(taxNo)) {
            try {

                QFilter filter = new QFilter("number", "=", taxNo);
                DynamicObject obj = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "number,name", new QFilter[]{filter});
                if (obj == null) {
                    return "";
                }
                return obj.getString("name");
            } catch (Exception e) {
                logger.info("获取企业信息失败:" + taxNo + e.getMessage());
            }
        }
        return "";
    }

    public static DynamicObjectCollection getAllAddrPhoneAccoutByOrgId(long orgId) {
        // getTaxNoByOrgId may return null, which is then used as the filter value.
        return getAllAddrPhoneAccoutByTaxNo(getTaxNoByOrgId(orgId));
    }

    public static DynamicObjectCollection getAllAddrPhoneAccoutByTaxNo(String taxNo) {
        QFilter addrFilter = new QFilter("taxno", "=", taxNo);

        String fields = "id,taxno,invoiceaddr,openuserbank,ischeck";
        // Rows are ordered by ischeck descending.
        return QueryServiceHelper.query("sim_invoice_setting", fields, addrFilter.toArray(), " ischeck desc");
    }

    /**
     * 取默认(ischeck=1)的开票地址和开户行信息，取不到则返回null
     * key: invoiceaddr, openuserbank
     **/
    public static Map<String, String> getDefaultAddrPhoneAccoutByOrgId(long orgId) {
        return getDefaultAddrPhoneAccoutByTaxNo(getTaxNoByOrgId(orgId));
    }

    /**
     * 取默认(ischeck=1)的开票地址和开户行信息，取不到则返回null
     * key: invoiceaddr, openuserbank
     **/
    public static Map<String, String> getDefaultAddrPhoneAccoutByTaxNo(String taxNo) {
        DynamicObjectCollection allAddrPhoneAccoutByTaxNo = getAllAddrPhoneAccoutByTaxNo(taxNo);
        Map<String, String> map = null;
        // The loop stops at the first row whose ischeck reads as the string 1, and only
        // invoiceaddr and openuserbank are copied.
        for (DynamicObject dynamicObject : allAddrPhoneAccoutByTaxNo) {
            String ischeck = dynamicObject.getString("ischeck");
            if (StringUtils.equals(ischeck, "1")) {
                map = Maps.newHashMapWithExpectedSize(2);
                map.put("invoiceaddr", dynamicObject.getString("invoiceaddr"));
                map.put("openuserbank", dynamicObject.getString("openuserbank"));
                break;
            }
        }
        return map;
    }

    /**
     * Finds a bos_user by exact name through the cache-backed load and returns its id. A blank
     * name, no matching user or a non-positive id gives 0.
     */
    public static Long getUserId(String name) {
        if (StringUtils.isNotEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);

          DynamicObject  receiverObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id", nameFilter.toArray());
           if (receiverObj != null) {
               Long userId = receiverObj.getLong("id");
               if ( !ObjectUtils.isEmpty(userId) && userId > 0) {
                   return userId;
               }
           }
        }

        return 0L;
    }


}

/*
 * Maintains invoices in rim_invoice and the task-parameter table rim_idb_task_param, whose rows
 * record a query type, a date and an org for later incremental work. The createParam overloads
 * collect keys of the form "type|formatted date|0" in the per-instance paramSet, where the Set
 * removes duplicates. saveParam turns those keys into table rows and clears the set.
 * queryTaskParam reads rows back with one result per type and date, and deleteTaskParam removes
 * them by date range. deleteInvoice soft-deletes invoices inside a new transaction, after checking
 * each one against a configured list of field values that block deletion.
 */
package kd.imc.rim.common.invoice.input;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 进项数据业务类
 */
public class InputInvoiceDataService {

    private static Log LOGGER = LogFactory.getLog(InputInvoiceDataService.class);
    /**
     * 缓存条件主键
     */
    public static final String CREATE_TIME = "fcreatetime";
    /**
     * These column names are used as the query_type part of parameter keys.
     */
    public static final String INVOICE_DATE = "finvoice_date";
    public static final String AUTH_TIME = "fauthenticate_time";
    /**
     * 网盘查验增量数据缓存
     */
    private Set<String> paramSet;

    /**
     * 查询任务
     *
     * @return List<JSONObject>
     */
    public List<JSONObject> queryTaskParam() {
        // Loads every task row with id greater than 1.
        QFilter filter1 = new QFilter("id", ">", 1L);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_idb_task_param", "query_type,data_date,org_id", new QFilter[]{filter1});
        List<JSONObject> list = new ArrayList<>(collect.size());
        Set<String> keySet = new HashSet<>(16);
        for (DynamicObject obj : collect) {
            String queryType = obj.getString("query_type");
            Date dataDate = obj.getDate("data_date");
            String datestr = DateUtils.format(dataDate);
            Long org_id = obj.getLong("org_id");
            // Rows with an empty type or formatted date are skipped, and the key leaves out the
            // org, so for a given type and date only the first row's orgId is returned.
            if (!StringUtils.isEmpty(queryType) && !StringUtils.isEmpty(datestr) && keySet.add(queryType + datestr)) {
                JSONObject map = new JSONObject();
                map.put("queryType", queryType);
                map.put("dataDate", datestr);
                map.put("orgId", org_id);
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Runs only when both dates are non-null; the range is half-open, from dayStart inclusive to
     * dayEnd exclusive.
     */
    public void deleteTaskParam(String queryType, Date dayStart, Date dayEnd, Long org) {
        if (dayStart != null && dayEnd != null) {
            QFilter filter1 = new QFilter("query_type", "=", queryType);
            QFilter filter2 = new QFilter("data_date", ">=", dayStart);
            QFilter filter4 = new QFilter("data_date", "<", dayEnd);
            QFilter filter3 = null;
            // org is compared as a primitive, so it must be non-null; a value of 0 or less applies
            // no org condition.
            if (org > 0L) {
                filter3 = new QFilter("org_id", "=", org);
            }
            DeleteServiceHelper.delete("rim_idb_task_param", new QFilter[]{filter1, filter2, filter3, filter4});
        }
    }

    /**
     * Null dates are ignored and the org part is always "0"; for example ("fcreatetime", d) adds
     * "fcreatetime|<format(d)>|0".
     */
    public void createParam(String queryType, Date createDate) {
        if (paramSet == null) {
            paramSet = new HashSet<>(16);
        }
        if (createDate != null) {
            paramSet.add(
                    queryType + '|' + DateUtils.format(createDate) + "|0");
        }
    }

    /**
     * Takes the invoice's createtime and invoice_date, each only when set, and keys them under the
     * same strings as the column constants.
     */
    public void createParam(DynamicObject obj) {
        if (obj != null) {
            if (paramSet == null) {
                paramSet = new HashSet<>(16);
            }
            Date createDate = obj.getDate("createtime");
            Date invoiceDate = obj.getDate("invoice_date");
            if (createDate != null) {
                paramSet.add("fcreatetime|" + DateUtils.format(createDate) + "|0");
            }
            if (invoiceDate != null) {
                paramSet.add("finvoice_date|" + DateUtils.format(invoiceDate) + "|0");
            }
        }
    }

    /**
     * Each key is split on "|" into query_type, data_date and org_id, so a formatted date must not
     * contain "|"; for example "finvoice_date|<date>|0" becomes a row with org_id 0.
     */
    public void saveParam() {
        if (paramSet != null) {
            Iterator<String> it = paramSet.iterator();
            List<DynamicObject> list = new ArrayList<>(paramSet.size());
            while (it.hasNext()) {
                String str = it.next();
                String[] ss = str.split("\\|");
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_idb_task_param");
                obj.set("query_type", ss[0]);
                obj.set("data_date", DateUtils.stringToDate(ss[1]));
                obj.set("org_id", DynamicObjectUtil.getDynamicObjectLongValue(ss[2]));
                list.add(obj);
            }
            if (!list.isEmpty()) {
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                // The set is cleared only after a save returns, so if the save throws, the keys
                // stay for a retry.
                paramSet.clear();
            }
        }
    }

    /**
     * Records the start date as a creation-time parameter, then the distinct invoice and
     * authentication dates of invoices with fdelete '1' created in [startDate, endDate), and saves
     * them all in one call.
     */
    public void init(Date startDate, Date endDate) {
        createParam(CREATE_TIME, startDate);
        String sql = "select distinct finvoice_date ,fauthenticate_time  from t_rim_invoice where fdelete ='1' and fcreatetime >=? and fcreatetime <?";
        JSONArray timeArray = DBUtils.queryJSONArray(sql, new Object[]{startDate, endDate});
        for (int i = 0; i < timeArray.size(); i++) {
            JSONObject obj = timeArray.getJSONObject(i);
            // Result keys are looked up in upper case.
            if (obj.getDate("FINVOICE_DATE") != null) {
                createParam(INVOICE_DATE, obj.getDate("FINVOICE_DATE"));
            }
            if (obj.getDate("FAUTHENTICATE_TIME") != null) {
                createParam(AUTH_TIME, obj.getDate("FAUTHENTICATE_TIME"));
            }
        }
        saveParam();
    }

    public void deleteInvoice(Object[] pks) {
        if (pks != null && pks.length > 0) {
            try (TXHandle h = TX.requiresNew()) {
                String userId = RequestContext.get().getUserId();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
                // The blocking conditions are built once per call and reused for every invoice.
                JSONArray condition = getDeleteCondition(mainEntityType);
                DynamicObject[] objectList = BusinessDataServiceHelper.load(pks, mainEntityType);
                Map<String, List<String>> typeSerialMap = new HashMap<>(8);
                // A separate instance is used so its paramSet holds only keys for the invoices
                // deleted here.
                InputInvoiceDataService inputInvoiceDataService = new InputInvoiceDataService();

                for (DynamicObject obj : objectList) {
                    for (int i = 0; i < condition.size(); i++) {
                        JSONObject field = condition.getJSONObject(i);
                        Object value = obj.get(field.getString("fieldId"));
                        if (value != null) {
                            JSONObject valueMap = field.getJSONObject("value");
                            // 如果字段是，配置的不能删除的值，抛出异常
                            if (valueMap.getString(value.toString()) != null) {
                                throw new KDException(
                                        new ErrorCode("0011",
                                                String.format(ResManager.loadKDString("删除失败:%1$s为%2$s不能删除", "InputInvoiceDataService_0", "imc-rim-common", new Object[0]),
                                                         field.getString("fieldName"), field.getString("valueMsg"))
                                        )
                                );
                            }
                        }
                    }

                    // The keys are taken before the fields are changed, so the invoice's original
                    // createtime and invoice_date are captured.
                    inputInvoiceDataService.createParam(obj);
                    obj.set("delete", "3");
                    obj.set("modifier", userId);
                    obj.set("tax_org", 0L);
                    obj.set("org",0L);
                    obj.set("modifytime", new Date());
                    obj.set("modifier", userId);
                    obj.set("creator",0L);
                    obj.set("resource","");
                    obj.set("original_state","0");
                    obj.set("original_time",null);
                    obj.set("receiver",0);
                    obj.set("is_revise","0");
                    // 清空归集分录
                    DynamicObjectCollection userEntry = obj.getDynamicObjectCollection("collect_user_entry");
                    if (userEntry != null) {
                        userEntry.clear();
                    }
                    DynamicObjectCollection orgEntry = obj.getDynamicObjectCollection("collect_org_entry");
                    if (orgEntry != null) {
                        orgEntry.clear();
                    }
                    // Serial numbers are grouped by the entity of each invoice type; for example,
                    // two invoices of the same type give one entity key with a list of two
                    // serials.
                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    List<String> list = typeSerialMap.get(entity);
                    if (list == null) {
                        list = new ArrayList<>(8);
                    }
                    list.add(obj.getString("serial_no"));
                    typeSerialMap.put(entity, list);
                }

                // Any Throwable from here on marks the transaction for rollback. The type-specific
                // saves, the history deletion, the log insert, the main save and the parameter
                // save are then undone together.
                try {
                    String tenantNo = TenantUtils.getTenantNo();
                    List<String> serialList = new ArrayList<>(pks.length);
                    for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
                        // Loads the type-specific records by tenant and serial and applies a
                        // smaller set of soft-delete changes than the main invoice gets.
                        DynamicObject[] objList = InvoiceQueryService.loadBySerialNo(entry.getKey(), tenantNo, entry.getValue());
                        if (objList != null && objList.length > 0) {
                            for(DynamicObject obj : objList) {
                                obj.set("delete", "3");
                                // 删除把主体，组织，创建人都需要清理
                                obj.set("tax_org", 0L);
                                obj.set("org", 0L);
                                obj.set("modifytime", new Date());
                                obj.set("modifier", userId);
                                obj.set("creator",0L);
                                obj.set("resource","");
                                obj.set("original_state","0");
                            }
                            SaveServiceHelper.save(objList);
                        }
                        serialList.addAll(entry.getValue());
                    }
                    // History rows are removed for every serial of every type in one delete.
                    QFilter qFilter = new QFilter("serial_no", "in",serialList);
                    DeleteServiceHelper.delete("rim_verify_modify_his",new QFilter[]{qFilter});

                    InvoiceLog.insert("delete", serialList, "发票删除");
                    // The main invoices are saved only after the type-specific records, and the
                    // task parameters are saved last, inside the same transaction.
                    SaveServiceHelper.save(objectList);
                    inputInvoiceDataService.saveParam();
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * 获取删除条件
     */
    private JSONArray getDeleteCondition(MainEntityType mainEntityType) {
        // Reads the "deletefilter" config as JSON that maps a field name to an array of blocked
        // values. Only fields that exist on the entity and are combo properties produce an entry.
        // For example {"f":["1","2"]} gives value {"1":"1","2":"2"} and a valueMsg of the two item
        // lookups joined by "|".
        JSONArray returnArray = new JSONArray();
        try {
            String deletefilter = RimConfigUtils.getConfig("deletefilter");
            JSONObject json = JSONObject.parseObject(deletefilter);
            JSONObject result; // 转换
            IDataEntityProperty property; // 属性
            Map<String, IDataEntityProperty> fieldMap = mainEntityType.getFields(); // 实体字段获取
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                result = new JSONObject();
                property = fieldMap.get(entry.getKey());
                if (property == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                JSONArray array = json.getJSONArray(entry.getKey());
                JSONObject valueMap = new JSONObject();
                if (property instanceof ComboProp) {
                    ComboProp combo = (ComboProp) property;
                    for (int i = 0; i < array.size(); i++) {
                        if (sb.length() > 0) {
                            sb.append('|');
                        }
                        valueMap.put(array.getString(i), array.getString(i));
                        sb.append(combo.getItemByName(array.getString(i)));
                    }
                    result.put("fieldId", property.getName());
                    LocaleString localeString = property.getDisplayName();
                    // The display name is used for the message when present; otherwise the field
                    // name is used.
                    if (localeString != null) {
                        result.put("fieldName", localeString.getLocaleValue());
                    } else {
                        result.put("fieldName", property.getName());
                    }
                    result.put("value", valueMap);
                    result.put("valueMsg", sb.toString());
                    returnArray.add(result);
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and the entries built so far are returned; an empty array
            // means no value blocks deletion.
            LOGGER.info("获取删除条件配置错误");
        }

        return returnArray;
    }
}

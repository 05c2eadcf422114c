/*
 * Loads detail records of a given entity by tenant and invoice serial numbers through the platform
 * business-data service.
 */
package kd.imc.rim.common.invoice.query;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票明细查询
 */
public class InvoiceQueryService {

    /**
     * Wraps the array with Arrays.asList and delegates; a null array throws NullPointerException
     * before any query runs.
     */
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, String[] serialNos) {
        return loadBySerialNo(entity, tenantNo, Arrays.asList(serialNos));
    }

    /**
     * 按租户和发票流水号加载明细实体的数据；实体为空（未知发票类型）时返回 null
     */
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        if (StringUtils.isEmpty(entity)) {
            return null;
        }
        // Both conditions are joined with and, so a serial number stored under another tenant is
        // never loaded; the selected fields are the ones MetadataUtil.getFields lists for the
        // entity.
        QFilter filter = new QFilter("serial_no", QCP.in, serialNos).and("tenant_no", QCP.equals, tenantNo);
        return BusinessDataServiceHelper.load(entity, MetadataUtil.getFields(entity), filter.toArray());
    }
}

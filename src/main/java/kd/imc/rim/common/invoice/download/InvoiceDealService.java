/*
 * Moves downloaded invoices from staging rows into the invoice pool and marks their sync account
 * rows as succeeded. deal walks each staged row. A file row needs its invoice already in the pool
 * and registers a file download under that invoice's serial number. Every other row goes through
 * saveInvoice, which maps cloud fields onto rim_invoice and its type's detail entity and calls the
 * subclass hook fillInvoice. Only rows that finish without error and with a result get their
 * rim_down_account row set to success.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.CaseFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 下载发票处理：临时表 rim_down_input 的发票写入发票池（rim_invoice 及其类型的明细实体，同代码号码的发票更新，否则新增），
 * 发票文件（进销项类型 7/8）登记到发票池的发票待下载；处理完的同步台账 rim_down_account 置为成功
 */
public abstract class InvoiceDealService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDealService.class);

    /**
     * Request context whose user id saveInvoice passes to setUserAndOrg.
     */
    protected RequestContext rc;

    /**
     * @param idList 待处理的 rim_down_input 的 id，与 deal 时传入的相同
     */
    protected InvoiceDealService(RequestContext rc, List<Object> idList) {
        this.rc = rc;
    }

    /**
     * 补充本类发票（进项或销项）的信息
     */
    protected abstract void fillInvoice(DynamicObject main, JSONObject invoice);

    /**
     * @param idList rim_down_input 的 id
     */
    public void deal(RequestContext rc, List<Object> idList) {
        // Only the listed ids are read, and each row holds one invoice as JSON in invoice_info.
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_down_input", "serial_no,inout,org,invoice_info",
                new QFilter("id", "in", idList).toArray());
        List<String> serialNos = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            JSONObject invoice = JSONObject.parseObject(row.getString("invoice_info"));
            String inout = row.getString("inout");
            try {
                boolean done;
                if (InvoiceDownloadConstant.DATA_TYPE_INPUT_DOWN_FILE.equals(inout) || InvoiceDownloadConstant.DATA_TYPE_OUTPUT_DOWN_FILE.equals(inout)) {
                    // 发票文件：发票已在发票池时登记下载，否则留待下次处理
                    DynamicObject main = loadInvoice(invoice);
                    done = main != null;
                    if (done) {
                        // Registered under the pool invoice's serial number, not the staging
                        // row's.
                        FileHandleService.newInstance(FileHandleService.DOWN_TYPE_DOWN).insert(main.getString("serial_no"), invoice);
                    }
                } else {
                    // A null serial number, returned for an invoice type with no entity, leaves
                    // the row unfinished.
                    done = saveInvoice(invoice, row.getLong("org")) != null;
                }
                if (done) {
                    serialNos.add(row.getString("serial_no"));
                }
            } catch (Exception e) {
                // Errors are logged per row so one bad invoice does not stop the rest. That row's
                // account keeps its status.
                LOGGER.error("下载发票处理失败:" + row.getString("serial_no"), e);
            }
        }
        // With nothing to mark, no account query is made.
        if (serialNos.isEmpty()) {
            return;
        }
        // Accounts are matched by the staging rows' serial_no, so accounts for failed or skipped
        // rows are not loaded.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("rim_down_account", "id,status", new QFilter("serial_no", "in", serialNos).toArray());
        for (DynamicObject account : accounts) {
            account.set("status", InvoiceDownloadConstant.HANDLE_STATUS_SUCC);
        }
        SaveServiceHelper.save(accounts);
    }

    /**
     * 发票（发票云字段）写入发票池，返回其流水号；发票类型未知时不写入，返回 null
     */
    public String saveInvoice(JSONObject invoice, Long orgId) {
        Long invoiceType = InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        // The entity lookup decides whether the type is supported, because getEntity returns null
        // for any unknown code.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        if (entity == null) {
            return null;
        }
        // 发票云字段转为发票池字段名，同名字段写入主表和明细
        JSONObject fields = new JSONObject();
        // Example: invoiceNo becomes invoice_no and totalAmount becomes total_amount.
        invoice.forEach((key, value) -> fields.put(CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, key), value));
        // These puts come after the bulk copy so they overwrite the converted values.
        // invoice_type, which held the cloud type string, is replaced with the internal code. The
        // code is trimmed to match the loadInvoice lookup.
        fields.put("invoice_code", StringUtils.trimToEmpty(invoice.getString("invoiceCode")));
        fields.put("invoice_type", invoiceType);
        fields.put("invoice_date", invoice.getDate("invoiceDate"));
        fields.put("check_status", CheckContant.CHECK_STATUS_SUCCESS);
        fields.put("modifytime", new Date());
        String tenantNo = TenantUtils.getTenantNo();
        // An invoice with the same number, trimmed code and tenant is updated in place and keeps
        // its serial number.
        DynamicObject main = loadInvoice(invoice);
        if (main == null) {
            main = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
            main.set("serial_no", UUID.randomUUID());
            main.set("tenant_no", tenantNo);
            main.set("delete", "0");
            main.set("createtime", new Date());
        }
        DynamicObjectUtil.jsonToDynamicObject(fields, main);
        // The subclass hook runs after the generic fields, so its values win.
        fillInvoice(main, invoice);
        // This must run before the detail copy below, which takes org and creator from main.
        new InvoiceSaveService().setUserAndOrg(this.rc.getUserId(), String.valueOf(orgId), null, main, false);
        String serialNo = main.getString("serial_no");
        // Detail rows are found by the pool serial number. The first one is updated, otherwise a
        // new row is made.
        DynamicObject[] details = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[]{serialNo});
        DynamicObject detail = details.length > 0 ? details[0] : BusinessDataServiceHelper.newDynamicObject(entity);
        DynamicObjectUtil.jsonToDynamicObject(fields, detail);
        for (String key : new String[]{"serial_no", "tenant_no", "org", "creator", "delete"}) {
            detail.set(key, main.get(key));
        }
        // Main and detail are saved together in one call.
        SaveServiceHelper.save(new DynamicObject[]{main, detail});
        return serialNo;
    }

    private DynamicObject loadInvoice(JSONObject invoice) {
        // The code is trimmed as in saveInvoice, so rows saved with a blank code match. The tenant
        // filter limits the lookup to the current tenant.
        QFilter filter = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"))
                .and("invoice_code", "=", StringUtils.trimToEmpty(invoice.getString("invoiceCode")))
                .and("tenant_no", "=", TenantUtils.getTenantNo());
        return BusinessDataServiceHelper.loadSingle("rim_invoice", filter.toArray());
    }
}

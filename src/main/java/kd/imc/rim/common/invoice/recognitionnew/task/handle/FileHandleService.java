/*
 * Abstract handler for rows in rim_invoice_file_aws. newInstance picks a subclass by download
 * type. insert registers a row, doBusiness processes one row and reports success, and success
 * marks a processed row with status "1" and saves it. In the gen subclass, a registered row is
 * never processed.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleDownAndCreateImgService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.impl.FileHandleInvoiceDownService;

/**
 * 发票文件处理：insert 登记待处理行（rim_invoice_file_aws，状态 0），doBusiness 处理一行，success 处理成功后调用
 */
public abstract class FileHandleService {

    /**
     * 软件下载数据处理
     */
    public static final String DOWN_TYPE_DOWN = "down";

    /**
     * 销项发票文件处理，下载文件及生成快照
     */
    public static final String DOWN_TYPE_IMG2 = "img2";

    /**
     * 没有取到文件的发票，待生成文件
     */
    public static final String DOWN_TYPE_GEN = "gen";

    /**
     * Returns a new instance on each call, and null for a null or unknown downType, so callers
     * must check before use.
     */
    public static FileHandleService newInstance(String downType) {
        if (DOWN_TYPE_DOWN.equals(downType)) {
            return new FileHandleInvoiceDownService();
        } else if (DOWN_TYPE_IMG2.equals(downType)) {
            return new FileHandleDownAndCreateImgService();
        } else if (DOWN_TYPE_GEN.equals(downType)) {
            return new FileHandleGenService();
        }
        return null;
    }

    public abstract void insert(String fileId, JSONObject object);

    /**
     * 处理一行，成功返回 true
     */
    public abstract boolean doBusiness(DynamicObject object);

    /**
     * 处理成功：行状态置为 1
     */
    public void success(DynamicObject object) {
        object.set("status", "1");
        object.set("update_time", new Date());
        // Saves only this one row, with its new status and update time.
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * 待生成文件：登记一行，附件名记发票类型；本库不生成文件，行保持待处理
     */
    private static class FileHandleGenService extends FileHandleService {

        /**
         * Deletes any gen row with this id first, so registering the same file again leaves one
         * pending gen row; rows with other down types are not deleted by this filter.
         */
        @Override
        public void insert(String fileId, JSONObject object) {
            QFilter filter1 = new QFilter("id", QCP.equals, fileId);
            QFilter filter2 = new QFilter("down_type", QCP.equals, DOWN_TYPE_GEN);
            DeleteServiceHelper.delete("rim_invoice_file_aws", new QFilter[]{filter1, filter2});

            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
            obj.set("id", fileId);
            // The file id is used as both the row id and the serial number.
            obj.set("serial_no", fileId);
            obj.set("deal_times", 0);
            obj.set("update_time", new Date());
            obj.set("status", "0");
            obj.set("create_time", new Date());
            // attachment_name holds the invoice type string from the input JSON, not a file name.
            obj.set("attachment_name", object.getString("invoiceType"));
            obj.set("down_type", DOWN_TYPE_GEN);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }

        @Override
        public boolean doBusiness(DynamicObject object) {
            // Returns false and does not modify the row, so its status and deal_times stay as
            // insert set them.
            return false;
        }
    }
}

/*
 * Defines hooks called before and after invoice save, after user and org assignment, and after
 * expense and voucher save or delete. Every method has an empty default body, so an implementation
 * overrides only the hooks it needs. EkServiceFactory loads the implementation from the
 * "invoice_save" configuration entry.
 */
package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;

/**
 * 保存发票前后调用扩展
 */
public interface InvoiceSaveEkService {


    default void beforeSave(DynamicObject mainObject, DynamicObject detailObject, JSONObject param) {

    }


    default void afterSave(InvoiceSaveResult saveResult) {

    }
    
    default void afterSetUserAndOrg(DynamicObject targetMap) {
	
    }

    default void afterSaveExpense(Map<String, Object> expenseInfo, List<String> addSerialList, List<String> delSerialList) {

    }

    default void afterDelExpense(Map<String, Object> expenseInfo, List<String> delSerialList) {

    }


    default void afterSaveVoucher(String vouchId, String vouchNo, String resource, List<String> serialList) {

    }


    default void afterDeleteVoucher(String vouchId, String vouchNo, String resource, List<String> serialList) {

    }

}

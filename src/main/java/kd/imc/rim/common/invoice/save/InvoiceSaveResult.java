package kd.imc.rim.common.invoice.save;

/**
 * 发票保存结果，传给保存后的扩展 InvoiceSaveEkService.afterSave
 */
public class InvoiceSaveResult {
}

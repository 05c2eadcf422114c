package kd.imc.rim.common.ek.service;

/**
 * 发票选取后调用的扩展
 */
public interface InvoiceSelectService {
}

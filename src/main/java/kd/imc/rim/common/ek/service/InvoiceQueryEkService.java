package kd.imc.rim.common.ek.service;

/**
 * 发票查询时调用的扩展
 */
public interface InvoiceQueryEkService {
}

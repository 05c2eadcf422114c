package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceQueryEkService;

/**
 * 默认的查询扩展：未配置 invoice_query 时使用，不做额外处理
 */
public class InvoiceQueryEkServiceImpl implements InvoiceQueryEkService {
}

package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceSaveEkService;

/**
 * 默认的保存扩展：未配置 invoice_save 时使用，各钩子保持接口的空实现
 */
public class InvoiceSaveEkServiceImpl implements InvoiceSaveEkService {
}

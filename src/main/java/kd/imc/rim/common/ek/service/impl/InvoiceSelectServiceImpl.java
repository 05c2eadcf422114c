package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceSelectService;

/**
 * 默认的选取扩展：未配置 after_select 时使用，不做额外处理
 */
public class InvoiceSelectServiceImpl implements InvoiceSelectService {
}

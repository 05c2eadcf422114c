/*
 * Header download that differs from its parent only by checking the download switches for channel
 * 3.
 */
package kd.imc.rim.common.invoice.download.impl;

/**
 * 航天金税表头下载：与航天信息同经发票云的抵扣通道（通道 3 由 DeductServiceFactory 取同一服务）增量查询表头（06）并回执（07），
 * 下载开关按通道 3
 */
public class AisinoHeaderInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    @Override
    public boolean checkOffFlag(String taxNo) {
        return checkOffFlag("3", taxNo);
    }
}

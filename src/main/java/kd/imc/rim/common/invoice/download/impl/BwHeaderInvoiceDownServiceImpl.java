/*
 * Header download that checks the download switches for channel 6 instead of the tax number's
 * resolved channel.
 */
package kd.imc.rim.common.invoice.download.impl;

/**
 * 百望表头下载：经发票云的抵扣通道（通道 6 由 DeductServiceFactory 取同一服务）增量查询表头（06）并回执（07），下载开关按通道 6
 */
public class BwHeaderInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    @Override
    public boolean checkOffFlag(String taxNo) {
        return checkOffFlag("6", taxNo);
    }
}

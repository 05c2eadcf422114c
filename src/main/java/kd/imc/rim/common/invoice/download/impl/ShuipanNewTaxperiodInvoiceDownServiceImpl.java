/*
 * Same tax-period task creation as the new-platform version, but checks off-flag code "1".
 */
package kd.imc.rim.common.invoice.download.impl;

public class ShuipanNewTaxperiodInvoiceDownServiceImpl extends NewEtaxTaxperiodInvoiceDownServiceImpl {

    @Override
    public boolean checkOffFlag(String taxNo) {
        return super.checkOffFlag("1", taxNo);
    }
}

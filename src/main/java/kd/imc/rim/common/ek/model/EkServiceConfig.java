/*
 * Plain holder for three configured extension class names, one each for after select, invoice
 * query and invoice save. The names are set and read through bean accessors, with no validation.
 */
package kd.imc.rim.common.ek.model;

/**
 * rim_ek 配置的扩展类全名：after_select、invoice_query、invoice_save
 */
public class EkServiceConfig {

    private String afterSelect;
    private String invoiceQuery;
    private String invoiceSave;

    public String getAfterSelect() {
        return afterSelect;
    }

    public void setAfterSelect(String afterSelect) {
        this.afterSelect = afterSelect;
    }

    public String getInvoiceQuery() {
        return invoiceQuery;
    }

    public void setInvoiceQuery(String invoiceQuery) {
        this.invoiceQuery = invoiceQuery;
    }

    public String getInvoiceSave() {
        return invoiceSave;
    }

    public void setInvoiceSave(String invoiceSave) {
        this.invoiceSave = invoiceSave;
    }
}

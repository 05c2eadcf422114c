/*
 * Tests InvoiceDownloadConstant against rows it writes into invsm_param_configuration. It covers
 * the three ways asynchronous download can be enabled for a tax number, the mapping of aws type
 * codes to invoice and lq type codes, and page sizes read from configuration. Every row is deleted
 * in a finally block, so later tests see no leftover configuration.
 */
package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvoiceDownloadConstantTest {

    /**
     * Saves one configuration row and returns its generated id so the caller can delete it
     * afterwards.
     */
    private static long config(String type, String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        row.set("config_type", type);
        row.set("config_key", key);
        row.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }

    private static void delete(long id) {
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", id).toArray());
    }

    @Test
    void asyncDownloadFollowsAnyOfItsThreeRules() {
        // With no rows yet, the tax number is not asynchronous.
        assertFalse(InvoiceDownloadConstant.isAsyncDown("IDC-TAX-1"));
        // Three rules under rim_down_async: a comma-separated list under the key taxnos, a key per
        // tax number whose value 1 turns it on, and, later, the all_taxno switch.
        long list = config("rim_down_async", "taxnos", "IDC-TAX-1,IDC-TAX-2");
        long one = config("rim_down_async", "IDC-TAX-3", "1");
        long off = config("rim_down_async", "IDC-TAX-4", "0");
        try {
            assertTrue(InvoiceDownloadConstant.isAsyncDown("IDC-TAX-2"));
            assertTrue(InvoiceDownloadConstant.isAsyncDown("IDC-TAX-3"));
            // A per-tax-number value of 0 keeps that number off.
            assertFalse(InvoiceDownloadConstant.isAsyncDown("IDC-TAX-4"));
            // An empty tax number is not asynchronous, even though the list row exists.
            assertFalse(InvoiceDownloadConstant.isAsyncDown(""));
            assertFalse(InvoiceDownloadConstant.isAsyncDown("IDC-TAX-5"));
            // The global switch is added only after the negative checks and removed straight away.
            // Otherwise IDC-TAX-4 and IDC-TAX-5 would already have matched it.
            long all = config("rim_down_async", "all_taxno", "1");
            try {
                assertTrue(InvoiceDownloadConstant.isAsyncDown("IDC-TAX-5"));
            } finally {
                delete(all);
            }
        } finally {
            delete(list);
            delete(one);
            delete(off);
        }
    }

    @Test
    void typesAndPageSizesMapAsConfigured() {
        // Aws type codes map to InputInvoiceTypeEnum codes as longs, and an empty type yields 0.
        assertEquals((long) InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), InvoiceDownloadConstant.getInvoiceTypeByAwsType("85"));
        assertEquals((long) InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(), InvoiceDownloadConstant.getInvoiceTypeByAwsType("87"));
        assertEquals((long) InputInvoiceTypeEnum.HGJKS.getCode(),
                InvoiceDownloadConstant.getInvoiceTypeByAwsType(InputInvoiceTypeEnum.HGJKS.getAwsType()));
        assertEquals(0L, InvoiceDownloadConstant.getInvoiceTypeByAwsType(""));
        // A type with an lq code maps to it, as 86 does to itself, while HGJKS has none and gives
        // an empty string.
        assertEquals("86", InvoiceDownloadConstant.getLqTypeByAwsType("86"));
        assertEquals("81", InvoiceDownloadConstant.getLqTypeByAwsType(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType()));
        assertEquals("", InvoiceDownloadConstant.getLqTypeByAwsType(InputInvoiceTypeEnum.HGJKS.getAwsType()));

        // Page sizes are read from rim_deduction rows keyed by the name passed in.
        long size = config("rim_deduction", "idc_test_page_size", "300");
        long bad = config("rim_deduction", "idc_test_bad_size", "many");
        try {
            // A numeric value overrides the default. A non-numeric value or a missing key leaves
            // the default of 500.
            assertEquals(300, InvoiceDownloadConstant.getPageSizeFromConfig(500, "idc_test_page_size"));
            assertEquals(500, InvoiceDownloadConstant.getPageSizeFromConfig(500, "idc_test_bad_size"));
            assertEquals(500, InvoiceDownloadConstant.getPageSizeFromConfig(500, "idc_test_no_size"));
        } finally {
            delete(size);
            delete(bad);
        }
    }
}

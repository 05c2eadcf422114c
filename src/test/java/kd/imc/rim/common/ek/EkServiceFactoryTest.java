/*
 * Tests that EkServiceFactory builds the extension hooks named in rim_ek configuration rows. It
 * falls back to the default implementation when there is no row, when the named class does not
 * exist, or when the class is of the wrong type.
 */
package kd.imc.rim.common.ek;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.ek.service.impl.InvoiceQueryEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSaveEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSelectServiceImpl;

class EkServiceFactoryTest {

    /** An extension a customer could name in the rim_ek config. */
    public static class CustomSelect extends InvoiceSelectServiceImpl {
    }

    private static void config(String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        row.set("config_type", "rim_ek");
        row.set("config_key", key);
        row.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    void configuredHooksAreMadeAndBadOnesFallBack() {
        assertEquals(InvoiceSelectServiceImpl.class, EkServiceFactory.getInvoiceSelectService().getClass());
        try {
            // The class name is padded with spaces to show that the configured value is trimmed
            // before use.
            config("after_select", " " + CustomSelect.class.getName() + " ");
            config("invoice_query", "kd.imc.rim.NoSuchHook");
            // String exists but is not a save hook, so the default implementation is kept.
            config("invoice_save", "java.lang.String");
            assertEquals(CustomSelect.class, EkServiceFactory.getInvoiceSelectService().getClass());
            assertEquals(InvoiceQueryEkServiceImpl.class, EkServiceFactory.getInvoiceQueryEkService().getClass());
            assertEquals(InvoiceSaveEkServiceImpl.class, EkServiceFactory.getInvoiceSaveEkService().getClass());
        } finally {
            // Deletes every rim_ek row, not only the three added here.
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("config_type", "=", "rim_ek").toArray());
        }
    }
}

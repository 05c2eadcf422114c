/*
 * Reads the "rim_ek" configuration map and, for each of three extension points, creates the class
 * named there by reflection. If the name is blank or the class cannot be created, it returns a
 * built-in default implementation instead. Nothing is cached, so every getter call reads the
 * configuration again and returns a new instance. getConfig runs first in each getter and supplies
 * the class names.
 */
package kd.imc.rim.common.ek;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.ek.model.EkServiceConfig;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.ek.service.impl.InvoiceQueryEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSaveEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSelectServiceImpl;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

public class EkServiceFactory {

    private static Log logger = LogFactory.getLog(EkServiceFactory.class);

    /**
     * 获取扩展类，在发票选取后调用
     */
    public static InvoiceSelectService getInvoiceSelectService() {
        EkServiceConfig config = getConfig();
        // The named class must have an accessible no-argument constructor and implement the
        // expected interface. A missing class, a constructor failure or a ClassCastException is
        // caught and logged, and control falls through to the default implementation.
        if (StringUtils.isNotEmpty(config.getAfterSelect())) {
            try {
                return (InvoiceSelectService) Class.forName(config.getAfterSelect()).newInstance();
            } catch (Exception e) {
                logger.error("init class " + config.getAfterSelect() + " error:", e);
            }
        }
        return new InvoiceSelectServiceImpl();
    }

    /**
     * 获取扩展类，在发票查询时调用
     */
    public static InvoiceQueryEkService getInvoiceQueryEkService() {
        EkServiceConfig config = getConfig();
        if (StringUtils.isNotEmpty(config.getInvoiceQuery())) {
            try {
                return (InvoiceQueryEkService) Class.forName(config.getInvoiceQuery()).newInstance();
            } catch (Exception e) {
                logger.error("init class " + config.getInvoiceQuery() + " error:", e);
            }
        }
        return new InvoiceQueryEkServiceImpl();
    }

    /**
     * 获取扩展类，在发票保存时调用
     */
    public static InvoiceSaveEkService getInvoiceSaveEkService() {
        EkServiceConfig config = getConfig();
        if (StringUtils.isNotEmpty(config.getInvoiceSave())) {
            try {
                return (InvoiceSaveEkService) Class.forName(config.getInvoiceSave()).newInstance();
            } catch (Exception e) {
                logger.error("init class " + config.getInvoiceSave() + " error:", e);
            }
        }
        return new InvoiceSaveEkServiceImpl();
    }

    private static EkServiceConfig getConfig() {
        // trimToEmpty turns an absent or whitespace-only entry into an empty string, so the
        // isNotEmpty checks in the getters treat a missing key and a blank key alike.
        Map<String, String> map = ImcConfigUtil.getValue("rim_ek");
        EkServiceConfig config = new EkServiceConfig();
        config.setAfterSelect(StringUtils.trimToEmpty(map.get("after_select")));
        config.setInvoiceQuery(StringUtils.trimToEmpty(map.get("invoice_query")));
        config.setInvoiceSave(StringUtils.trimToEmpty(map.get("invoice_save")));
        return config;
    }


}

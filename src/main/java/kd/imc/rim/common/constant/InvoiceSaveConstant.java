/*
 * Holds string keys and codes: extension flags, a deduction-flag field name, three replace-org
 * codes, a save-source key with its value, and an operator key.
 */
package kd.imc.rim.common.constant;

public class InvoiceSaveConstant {

    /**
     * These fields are static but not final, so they are read at run time rather than inlined, and
     * any code that assigns one changes it for every caller.
     */
    public static String EXT_DEDUCTION_FLAG = "DF";
    public static String EXT_BILL_DEDUCTION_FLAG = "BILL_DF";
    public static String EXT_INVOICE_RESOURCE = "IR";
    public static String FIELD_DEDUCTION_FLAG = "deduction_flag";

    public static String REPLACEORG_OVERRIDE = "0";
    public static String REPLACEORG_BUYERTAX = "1";
    public static String REPLACEORG_INTERCEPT = "2";

    public static String INVOICE_SAVE_FROM = "invoiceSaveFrom";
    public static String INVOICE_SAVE_FROM_VALUE = "hisData";

    public static String OPERATE_USER_ID = "operate_user";
}

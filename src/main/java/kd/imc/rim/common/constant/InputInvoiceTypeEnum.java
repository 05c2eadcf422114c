/*
 * Holds one constant per input invoice type and translates between the internal numeric code, the
 * invoice-cloud type string and the lqType code. It also answers per-type flags and gives the
 * detail entity name. Lookups scan values() linearly through byCode or byAwsType. Every public
 * accessor turns an unknown or null key into a neutral value (0, an empty string, null or false)
 * instead of throwing.
 */
package kd.imc.rim.common.constant;

/**
 * 进项发票类型：内部类型编码、发票云类型（awsType）、乐企发票类型（国标代码）、明细实体，
 * 以及是否可抵扣、是否需查验、是否校验原件、是否电子票。
 * 电子纸质发票 85/86/87 由 InvoiceDownloadConstant 映射到纸质专票、纸质普票、机动车发票。
 */
public enum InputInvoiceTypeEnum {

    // 内部编码, awsType, 乐企类型, 明细实体, 可抵扣, 需查验, 校验原件, 电子票
    ELE_ORDINARY_INVOICE(1L, "1", "10", "rim_inv_ordinary", false, true, false, true), // 增值税电子普通发票
    ORDINARY_PAPER(2L, "3", "04", "rim_inv_ordinary", false, true, true, false), // 增值税普通发票
    /**
     * Example: awsType 4 maps to code 3 and lqType 01. It is deductible and needs both a check and
     * original-file validation.
     */
    SPECIAL_PAPER(3L, "4", "01", "rim_inv_special", true, true, true, false), // 增值税专用发票
    ROLL_INVOICE(4L, "5", "11", "rim_inv_ordinary", false, true, true, false), // 增值税普通发票（卷式）
    ELE_SPECIAL_INVOICE(5L, "8", "08", "rim_inv_special", true, true, false, true), // 增值税电子专用发票
    MOTOR_INVOICE(6L, "12", "03", "rim_inv_motor", true, true, true, false), // 机动车销售统一发票
    USEDCAR_INVOICE(7L, "13", "15", "rim_inv_used_car", false, true, true, false), // 二手车销售统一发票
    TOLL_INVOICE(8L, "15", "14", "rim_inv_toll", true, true, false, true), // 增值税电子普通发票（通行费）
    /**
     * lqType is empty here, so getLqInvoiceType reports this type as unsupported, and
     * getAwsTypeByLqType can never return 21.
     */
    HGJKS(9L, "21", "", "rim_inv_customs", true, false, false, false), // 海关缴款书，乐企走单独接口
    ELECTRIC_SPECIAL(10L, "26", "81", "rim_inv_electric", true, true, false, true), // 电子发票（增值税专用发票）
    ELECTRIC_ORDINARY(11L, "27", "82", "rim_inv_electric", false, true, false, true), // 电子发票（普通发票）
    AIR_ELE_INVOICE(12L, "28", "61", "rim_inv_airline", true, true, false, true), // 电子发票（航空运输电子客票行程单）
    TRAIN_ELE_INVOICE(13L, "29", "51", "rim_inv_train", true, true, false, true); // 电子发票（铁路电子客票）

    /**
     * Codes, awsType values and non-empty lqType values are each unique across the constants, so
     * the first match a linear lookup finds is the only one.
     */
    private final Long code;
    private final String awsType;
    private final String lqType;
    private final String entity;
    private final boolean deduction;
    private final boolean check;
    private final boolean checkOriginalFile;
    private final boolean eleInvoice;

    InputInvoiceTypeEnum(Long code, String awsType, String lqType, String entity, boolean deduction, boolean check,
                         boolean checkOriginalFile, boolean eleInvoice) {
        this.code = code;
        this.awsType = awsType;
        this.lqType = lqType;
        this.entity = entity;
        this.deduction = deduction;
        this.check = check;
        this.checkOriginalFile = checkOriginalFile;
        this.eleInvoice = eleInvoice;
    }

    public Long getCode() {
        return code;
    }

    public String getAwsType() {
        return awsType;
    }

    private static InputInvoiceTypeEnum byCode(Long code) {
        for (InputInvoiceTypeEnum type : values()) {
            // code.equals(null) is false, so a null argument falls through to null instead of
            // throwing.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    private static InputInvoiceTypeEnum byAwsType(String awsType) {
        for (InputInvoiceTypeEnum type : values()) {
            // An unknown or null awsType matches no constant and ends in null.
            if (type.awsType.equals(awsType)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 发票云类型转内部编码，未知或为空时为 0
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        InputInvoiceTypeEnum type = byAwsType(awsType);
        // Example: awsType 26 finds ELECTRIC_SPECIAL and yields 10, while 99 or null yields 0.
        return type == null ? 0L : type.code;
    }

    /**
     * 内部编码转发票云类型，未知时为空串
     */
    public static String getAwsType(Long invoiceType) {
        InputInvoiceTypeEnum type = byCode(invoiceType);
        // Example: code 6 yields 12, and an unknown or null code yields an empty string.
        return type == null ? "" : type.awsType;
    }

    /**
     * 发票云类型对应的乐企发票类型，空串表示乐企不支持
     */
    public static String getLqInvoiceType(String awsType) {
        InputInvoiceTypeEnum type = byAwsType(awsType);
        return type == null ? "" : type.lqType;
    }

    /**
     * Works like the String overload but is keyed by internal code: code 12 gives 61, and code 9
     * gives an empty string.
     */
    public static String getLqInvoiceType(Long invoiceType) {
        InputInvoiceTypeEnum type = byCode(invoiceType);
        return type == null ? "" : type.lqType;
    }

    /**
     * 乐企发票类型转发票云类型，未知时为空串
     */
    public static String getAwsTypeByLqType(String lqType) {
        for (InputInvoiceTypeEnum type : values()) {
            // Constants with an empty lqType are skipped, so an empty argument cannot match HGJKS.
            // Example: 82 yields 27.
            if (!type.lqType.isEmpty() && type.lqType.equals(lqType)) {
                return type.awsType;
            }
        }
        return "";
    }

    /**
     * Returns true for codes 3, 5, 6, 8, 9, 10, 12 and 13. Unknown codes count as not deductible.
     */
    public static boolean canDeduction(Long invoiceType) {
        InputInvoiceTypeEnum type = byCode(invoiceType);
        return type != null && type.deduction;
    }

    /**
     * 内部编码对应的明细实体，未知时为 null
     */
    public static String getEntity(Long invoiceType) {
        InputInvoiceTypeEnum type = byCode(invoiceType);
        return type == null ? null : type.entity;
    }

    /**
     * HGJKS (code 9) is the only known type that needs no check. Unknown codes also give false.
     */
    public static boolean needCheck(Long invoiceType) {
        InputInvoiceTypeEnum type = byCode(invoiceType);
        return type != null && type.check;
    }

    /**
     * Returns true only for the paper types 2, 3, 4, 6 and 7.
     */
    public static boolean isCheckOriginalFile(Long invoiceType) {
        InputInvoiceTypeEnum type = byCode(invoiceType);
        return type != null && type.checkOriginalFile;
    }

    /**
     * Returns true for codes 1, 5, 8, 10, 11, 12 and 13, and false for unknown codes.
     */
    public static boolean isEleInvoice(Long invoiceType) {
        InputInvoiceTypeEnum type = byCode(invoiceType);
        return type != null && type.eleInvoice;
    }
}

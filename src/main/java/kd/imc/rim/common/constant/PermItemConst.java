/*
 * Holds fixed string codes as public constants with no logic. The ITEM_ group is labelled by its
 * comments with record actions such as view, add, audit, submit, assign and export. The rim_ group
 * is labelled with invoice-collection entry points: PC scanner, scan gun, Excel import, upload,
 * mobile camera, SMS, email and similar sources. Because every field is static final and set from
 * a literal, the values are compile-time constants copied into the code that uses them, so
 * changing one only takes effect in callers that are recompiled.
 */
package kd.imc.rim.common.constant;

public class PermItemConst {

    /**
     * Each ITEM_ value is a fixed sixteen-character string; the class offers no lookup or
     * validation, so callers must pass these values exactly as written.
     */
    public static final String ITEM_VIEW = "47150e89000000ac";// 查看
    public static final String ITEM_NEW = "47156aff000000ac";// 新增
    public static final String ITEM_MODIFY = "4715a0df000000ac";// 修改
    public static final String ITEM_DELETE = "4715e1f1000000ac";// 删除
    public static final String ITEM_DISABLE = "47160c2b000000ac";// 禁用
    public static final String ITEM_AUDIT = "47162f66000000ac";// 审核
    public static final String ITEM_UNAUDIT = "47165e8e000000ac";// 反审核

    public static final String ITEM_ENABLE = "4730fc5d000000ac";// 启用
    public static final String ITEM_OPENMAINPAGE = "4730fc9d000000ac";// 打开主体页
    public static final String ITEM_PRINT = "4730fc9e000000ac";// 打印
    /**
     * 提交 applied 变为 submit
     */
    public static final String ITEM_SUBMIT = "804f6478000000ac";

    /**
     * 撤销提交 applied 变为 unsubmit
     */
    public static final String ITEM_UNSUBMIT = "80513207000000ac";
    /**
     * 分配 applied 变为 assigned
     */
    public static final String ITEM_ASSIGN = "80513208000000ac";

    /**
     * 取消分配 submit 变为 applied
     */
    public static final String ITEM_UNASSIGN = "80513209000000ac";

    /**
     * 下载
     */
    public static final String ITEM_DOWNLOAD = "4730fc9f000007ae";

    /**
     * 导入
     */
    public static final String ITEM_IMPORT = "4730fc9f000003ae";

    /**
     * 导出
     */
    public static final String ITEM_EXPORT = "4730fc9f000004ae";

    /**
     * 计算引擎
     */
    public static final String rim_deduction_cx = "1JF922TYAB3O";

    /**
     * Carries no label comment of its own; it is declared directly after the calculation-engine
     * entry.
     */
    public static final String rim_tax_deduction_cx = "1JF94HMHM=C5";

    /**
     * 发票池
     */
    public static final String rim_rim_deduction = "1JF99PN24IWY";

    /**
     * pc端扫描仪
     */
    public static final String rim_pc_scanner = "1PAF9M===5VG";

    /**
     * pc端扫码枪
     */
    public static final String rim_pc_scan_gun = "1PAFDMU3AIX/";

    /**
     * pc端excel导入
     */
    public static final String rim_pc_excel = "1PAFGP5MO1NU";

    /**
     * 勾选校验临时表
     */
    public static final String   rim_inv_check_temp="232T7GFDOWDW";

    /**
     * PC端上传
     */
    public static final String rim_pc_upload = "1PAF60J9M7WZ";

    /**
     * 开票导入发票CSV
     */
    public static final String rim_import_tax_excel = "2KWI8JKKG+35";

    /**
     * PC端录入
     */
    public static final String rim_pc_input = "1PAF7SR=C+7R";

    /**
     * 移动端录入
     */
    public static final String rim_mobile_input = "1PAFLXB8W=PY";

    /**
     * 纸质发票
     */
    public static final String rim_paper_receipt = "1VXP9=N6T3O6";

    /**
     * 开票导入发票
     */
    public static final String rim_company_invoice = "1PAM=A8AGPM5";
    /**
     * 开票导入个人
     */
    public static final String rim_person_invoice = "1PAMBWYHD5D6";

    /**
     *查询开票导入
     */
    public static final String rim_invoice_import = "251PPI92VIL5";

    /**
     * 纸质未签收发票
     */
    public static final String rim_paper_unsign = "2633TNGWR5RK";

    /**
     * 查询导入中间表
     */
    public static final String rim_view_inv_import = "263VK6XB31JH";

    /**
     * pc智能核算
     */
    public static final String rim_pc_invoice = "2V028XVEL=BE";

    /**
     * pc收支
     */
    public static final String rim_pc_oversea = "2V023RWTG3GO";

    /**
     * The five oversea entries from here down carry no labels; their names mark them as file
     * upload, phone upload, scanner, company and person variants of the PC income-and-expense
     * entry.
     */
    public static final String rim_pc_oversea_file_upload = "2V02=F2VFXC/";

    public static final String rim_pc_oversea_phone_upload = "2V02DSSXYZE2";

    public static final String rim_pc_oversea_scanner = "2V02F7J10X/W";

    public static final String rim_pc_oversea_company = "2V02GK/BBYRJ";

    public static final String rim_pc_oversea_person = "2V02HPSE7AGA";

    /**
     * pc合同
     */
    public static final String rim_pc_contract = "2V02J5HYVQMX";

    public static final String rim_pc_contract_file_upload = "";

    public static final String rim_pc_contract_phone_upload = "";

    public static final String rim_pc_contract_scanner = "";

    public static final String rim_pc_contract_company = "";

    public static final String rim_pc_contract_person = "";

    /**
     * pc附件
     */
    public static final String rim_pc_attach = "2V02Q0K5CRVZ";

    /**
     * pc附件
     */
    public static final String rim_pc_attach_upload = "1MG7VC679AW5";
    /**
     * pc附件
     */
    public static final String rim_pc_attach_phone_upload = "2VK83M97B5Y7";
    /**
     * pc附件
     */
    public static final String rim_pc_attach_person = "3YAT17BI+S3J";
    /**
     * pc附件
     */
    public static final String rim_pc_attach_scanner = "2VK856A7BY50";

    /**
     * 移动端视图
     */
    public static final String rim_mobile_invoice = "2V02R21X9BZ=";
    /**
     * 移动端拍照
     */
    public static final String rim_mob_invoice_camera = "2V02RZGF97HS";
    /**
     * 相机扫码
     */
    public static final String rim_mob_invoice_scan_qrcode = "2VJYQ1F5XMY6";
    /**
     * 手工录入
     */
    public static final String rim_mob_invoice_hand_add = "2VJYV7=4R15=";
    /**
     * 短信
     */
    public static final String rim_mob_invoice_message = "2VJYWXXM0YZL";
    /**
     * 邮箱
     */
    public static final String rim_mob_invoice_email = "2VJYY7B7V5LS";
    /**
     * 口袋账本
     */
    public static final String rim_mob_invoice_pocket = "2VJZ+AFK7RKV";
    /**
     * 微信卡包
     */
    public static final String rim_mob_invoice_wxcard = "34KSE51+66IU";

    /**
     * 移动端收支支出
     */
    public static final String rim_mobile_oversea = "2V02ZG8+22N5";

    /**
     * 移动端收支支出拍照
     */
    public static final String rim_mob_oversea_camera = "2V03+GI=OYGZ";

    /**
     * 口袋账本
     */
    public static final String rim_mob_oversea_pocket = "2V03/BKJ5EH3";

    /**
     * 移动端附件
     */
    public static final String rim_mobile_attach = "2V030AI4TV34";

    /**
     * 移动端附件拍照
     */
    public static final String rim_mob_attach_camera = "2V031VW2NS9Q";

    /**
     * 口袋账本
     */
    public static final String rim_mob_attach_pocket = "2V03303Z+/X2";

    /**
     * 移动端合同
     */
    public static final String rim_mobile_contract = "2VFRDCWOI8OQ";

}

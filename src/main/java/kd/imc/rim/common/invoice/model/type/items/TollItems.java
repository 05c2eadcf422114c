/*
 * Holds one line of a toll invoice as a plain mutable bean whose accessors store and return values
 * unchanged. Compared with the electronic invoice line, it adds a plate number and start and end
 * dates. It drops the key annotations from num and unit, and goodsCode and unitPrice have only a
 * CheckConvert list. Several CheckConvert keys appear on more than one field, or on a field whose
 * label differs from the key's usual meaning elsewhere in these files, so edit key lists with the
 * whole class in view.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 通行费发票明细
 */
public class TollItems {
    
    /**
     * 名称
     */
    @RecognitionConvert(keys = {"name","goodsName"})
    @CheckConvert(keys = {"mc","spbm","goodsName"})
    private String goodsName;

    /**
     * 商品编码
     */
    @CheckConvert(keys = {"spbm","goodsCode","taxClassificationCode"})
    private String goodsCode;

    /**
     * 单位、类型
     */
    @CheckConvert(keys = {"jldw","specificationModel","specModel","type","lx"})
    @RecognitionConvert(keys = { "specification","specModel","lx","vehicle_type"})
    private String specModel;

    /**
     * 单价
     */
    @CheckConvert(keys = {"unitPrice","price"})
    private BigDecimal unitPrice;

    /**
     * 车牌号
     */
   @CheckConvert(keys = {"ggxh","vehPlate","cph","plateNo","licensePlateNumber"})
   @RecognitionConvert(keys = {"license_plate","vehPlate"})
    private String vehPlate;

    /**
     * 通行日期起
     */
    @CheckConvert(keys = {"sl","trafficDateStart","start_date","startDate","txrqq"})
    @RecognitionConvert(keys = {"start_date","startDate"})
    private Date startDate;

    /**
     * 通行日期止
     */
    @CheckConvert(keys = {"dj","trafficDateEnd","end_date","endDate","txrqz"})
    @RecognitionConvert(keys = {"end_date","endDate"})
    private Date endDate;

    /**
     * 数量
     */
    private BigDecimal num;

    /**
     * 税率
     */
    @CheckConvert(keys = {"taxRate","taxrate","slv"})
    @RecognitionConvert(keys = {"tax_rate","taxRate"})
    private BigDecimal taxRate;

    /**
     * 单位
     */
    private String unit;

    /**
     * 不含税金额
     */
    @CheckConvert(keys = {"total","detailAmount","je"})
    @RecognitionConvert(keys = {"total","detailAmount","je"})
    private BigDecimal detailAmount;

    /**
     * 税额
     */
    @CheckConvert(keys = {"tax","taxAmount","se"})
    @RecognitionConvert(keys = {"tax","taxAmount","se"})
    private BigDecimal taxAmount;

    /**
     * 折扣行性质
     */
    private String discountType;

    /**
     * 零税率标识
     */
    private String zeroTaxRateFlag;

    /**
     * 优惠政策标识
     */
    private String preferentialPolicy;

    /**
     * 增值税特殊管理
     */
    private String vatException;

    /**
     * versionNo
     */
    private String versionNo;

    /**
     * The CheckConvert list for goodsName includes spbm, which goodsCode's list also names, so one
     * key is attached to two fields.
     */
    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    /**
     * specModel's CheckConvert keys include jldw, type and lx, while the separate unit field
     * carries no keys at all.
     */
    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * vehPlate's CheckConvert list includes ggxh alongside the plate-number keys; the plate is
     * stored as given, with no format check.
     */
    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    /**
     * startDate's CheckConvert list includes sl; nothing here requires startDate to precede
     * endDate, and the returned Date is the stored mutable object, not a copy.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * endDate's CheckConvert list includes dj; an end before the start, or a null end, is stored
     * without complaint.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * No key list in this class names num or unit, so neither shares a key with any other field.
     */
    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * detailAmount and taxAmount repeat the same key list under both annotations; neither is
     * computed from unitPrice, num or taxRate, so totals are only as consistent as the values
     * callers set.
     */
    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getPreferentialPolicy() {
        return preferentialPolicy;
    }

    public void setPreferentialPolicy(String preferentialPolicy) {
        this.preferentialPolicy = preferentialPolicy;
    }

    public String getVatException() {
        return vatException;
    }

    public void setVatException(String vatException) {
        this.vatException = vatException;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}

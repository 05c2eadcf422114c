/*
 * Holds one line item of an electronic invoice as a plain mutable bean. Each field is private,
 * with a getter and setter that store and return the value unchanged. The nine core fields from
 * goodsName to taxAmount carry CheckConvert and RecognitionConvert key lists, while discountType,
 * zeroTaxRateFlag, preferentialPolicy, vatException and versionNo carry none. Prices, quantities,
 * rates and amounts are BigDecimal, so decimal values keep their exact digits and scale.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * ElectricItems 电子发票明细
 */

public class ElectricItems {
    /** 商品名称 */
    @CheckConvert(keys = {"goodsName","hwhyslwfwmc","xmmc"})
    @RecognitionConvert(keys = {"name","goodsName","ItemName"})
    private String goodsName;

    /** 商品编码 */
    @CheckConvert(keys = {"goodsCode","taxClassificationCode","sphfwssflhbbm","spbm"})
    @RecognitionConvert(keys = {"goodsCode","TaxClassificationCode"})
    private String goodsCode;

    /** 规格型号 */
    @CheckConvert(keys = {"specificationModel","specModel","specificationModel","ggxh"})
    @RecognitionConvert(keys = {"specification","specModel","specificationModel"})
    private String specModel;

    /** 单价 */
    @CheckConvert(keys = {"unitPrice","price","fpjydj","dj"})
    @RecognitionConvert(keys = {"price","unitPrice","UnPrice"})
    private BigDecimal unitPrice;

    /** 数量 */
    @CheckConvert(keys = {"num","fpjysl","sl"})
    @RecognitionConvert(keys = {"quantity","num","Quantity"})
    private BigDecimal num;

    /** 税率 */
    @CheckConvert(keys = {"taxRate","taxrate","slv"})
    @RecognitionConvert(keys = {"tax_rate","taxRate","TaxRate"})
    private BigDecimal taxRate;

    /** 单位 */
    @CheckConvert(keys = {"unit","dw","jldw"})
    @RecognitionConvert(keys = {"unit","MeaUnits"})
    private String unit;

    /** 不含税金额 */
    @CheckConvert(keys = {"detailAmount","je"})
    @RecognitionConvert(keys = {"total","detailAmount","Amount"})
    private BigDecimal detailAmount;

    /** 税额 */
    @CheckConvert(keys = {"taxAmount","se"})
    @RecognitionConvert(keys = {"tax","taxAmount","ComTaxAm"})
    private BigDecimal taxAmount;

    /** 折扣行性质 */
    private String discountType;

    /** 零税率标识 */
    private String zeroTaxRateFlag;

    /** 优惠政策标识 */
    private String preferentialPolicy;

    /** 增值税特殊管理 */
    private String vatException;

    /** 版本号 */
    private String versionNo;

    /**
     * goodsName and goodsCode are independent; nothing here looks up one from the other or checks
     * that both are present.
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

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    /**
     * No field is computed from another: with unitPrice 2.50 and num 4, detailAmount holds
     * whatever was set, not 10.00, so callers must check the product themselves.
     */
    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    /**
     * taxRate is stored as given, so 0.13 and 13 are both accepted; nothing here fixes whether it
     * is a fraction or a percentage.
     */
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

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    /**
     * taxAmount is not derived from detailAmount and taxRate; with detailAmount 100 and taxRate
     * 0.13 it stays null until set rather than becoming 13.
     */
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

    /**
     * zeroTaxRateFlag is not tied to taxRate, so a zero rate and this flag can disagree; nothing
     * here keeps them in step.
     */
    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }
}

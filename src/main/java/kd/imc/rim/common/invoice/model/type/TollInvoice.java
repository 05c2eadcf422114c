/*
 * Holds the header data of a toll invoice as a mutable bean that extends Invoice. Each field is
 * private and reached through a getter and setter pair that stores or returns the value as is,
 * with no validation, defaults or copying. Most fields carry CheckConvert and RecognitionConvert
 * annotations whose keys arrays list alternative names; invoiceCode and invoiceNo also carry
 * NullValidate. This class itself never reads those annotations. Line items are kept as an untyped
 * fastjson JSONArray rather than as typed objects, and every field starts null, so any getter
 * whose setter was never called returns null.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 通行费发票
 */
public class TollInvoice extends Invoice {

    /** 发票代码 */
    @NullValidate
    @CheckConvert(keys = {"fpdm","invoiceCode"})
    @RecognitionConvert(keys = {"code","invoiceCode"})
    private String invoiceCode;

    /** 发票号码 */
    @NullValidate
    @CheckConvert(keys = {"fphm","invoiceNo"})
    @RecognitionConvert(keys = {"number","invoiceNo"})
    private String invoiceNo;

    /** 发票号码校验 */
    @RecognitionConvert(keys = {"numberConfirm","number_confirm"})
    private String numberConfirm;

    /** 发票代码校验 */
    @RecognitionConvert(keys = {"codeConfirm","code_confirm"})
    private String codeConfirm;

    /** 购方名称 */
    @CheckConvert(keys = {"gfmc","buyerName"})
    @RecognitionConvert(keys = {"buyer","buyerName"})
    private String buyerName;

    /** 购方税号 */
    @CheckConvert(keys = {"gfsbh","buyerTaxNo"})
    @RecognitionConvert(keys = {"buyer_tax_id","buyerTaxNo"})
    private String buyerTaxNo;

    /** 校验码 */
    @CheckConvert(keys = {"jym","checkCode"})
    @RecognitionConvert(keys = {"check_code","checkCode"})
    private String checkCode;

    /** 销方名称 */
    @CheckConvert(keys = {"xfmc","salerName"})
    @RecognitionConvert(keys = {"seller","salerName"})
    private String salerName;

    /** 销方税号 */
    @CheckConvert(keys = {"xfsbh","salerTaxNo"})
    @RecognitionConvert(keys = {"seller_tax_id","salerTaxNo"})
    private String salerTaxNo;

    /** 销方地址电话 */
    @CheckConvert(keys = {"xsfdzdh","salerAddressPhone"})
    @RecognitionConvert(keys = {"seller_addr_tel","salerAddressPhone"})
    private String salerAddressPhone;

    /** 销方银行账号 */
    @CheckConvert(keys = {"salerBankAccount","salerAccount","salerBanknameAccount","xsfyhzh"})
    @RecognitionConvert(keys = {"seller_bank_account","salerAccount"})
    private String salerAccount;
    
    /**
     * Unlike salerTaxNo and salerName, this field and originalSalerName carry no key annotations,
     * so no key list in this class names them.
     */
    private String originalSalerTaxNo;
    
    /**
     * Nothing in this class compares this value with salerName or copies one into the other, so
     * the two can hold different sellers.
     */
    private String originalSalerName;

    /** 购方地址电话 */
    @CheckConvert(keys = {"gmfdzdh","buyerAddressPhone"})
    @RecognitionConvert(keys = {"buyer_addr_tel","buyerAddressPhone"})
    private String buyerAddressPhone;

    /** 购方银行账号 */
    @CheckConvert(keys = {"gmfyhzh","buyerAccount"})
    @RecognitionConvert(keys = {"buyer_bank_account","buyerAccount"})
    private String buyerAccount;

    /**
     * 金额
     */
   @CheckConvert(keys = {"invoiceAmount","invoiceMoney","je"})
   @RecognitionConvert(keys = {"pretax_amount","invoiceAmount"})
    private BigDecimal invoiceAmount;
   
    /**
     * 代开标志
     */
    @RecognitionConvert(keys = {"agent_mark","proxyMark"})
    private String proxyMark;


    /**
     * 作废标志
     */
    private String cancellationMark;
   /**
    * 发票状态
    */
   @CheckConvert(keys = {"invoiceState","invoiceStatus"})
   private String invoiceStatus;

    /**
     * 备注
     */
    private String remark;

    /**
     * 开票人
     */
    @RecognitionConvert(keys = {"issuer","drawer"})
    private String drawer;

    /**
     * 复核人
     */
    private String reviewer;

    /**
     * type
     */
    private String type;

    /** 作废日期 */
    private java.util.Date invalidDate;

    /**
     * payee
     */
    private String payee;


    /**
     * taxPeriod
     */
    @CheckConvert(keys = {"ssq","taxPeriod"})
    private String taxPeriod;


    /**
     * 抵扣标志
     */
    private String deductionFlag;

    /**
     * 抵扣用途
     */
    private String deductionPurpose;

    /**
     * 认证标志
     */
    private String authenticateFlag;

    /**
     * 认证时间
     */
    @CheckConvert(keys = {"rzrq","authenticateTime"})
    private Date authenticateTime;

    /**
     * 选择时间
     */
    @CheckConvert(keys = {"gxsj","selectTime"})
    private java.util.Date selectTime;

    /**
     * 记账日期
     */
    private String accountDate;

    /**
     * 管理状态
     */
    @CheckConvert(keys = {"glzt","manageStatus"})
    private String manageStatus;


    /**
     * Kept as a single String on the header; nothing here derives it from items, so it can
     * disagree with the goods names in the item array.
     */
    private String mainGoodsName;

    /** 查验状态 */
    private String checkStatus;
    
    /**
     * Held as a raw JSONArray rather than a list of typed line objects, so entries are untyped;
     * getItems returns this same array object, so a caller that adds or removes entries changes
     * this invoice's items.
     */
    private JSONArray items;
    
    /**
     * Backs the overridden getContinuousNo and setContinuousNo, so reads and writes made through
     * an Invoice reference land in this field.
     */
    @RecognitionConvert(keys = {"continuousNo","continuous_no"})
    private String continuousNo;
    
    /**
     * Stored as a String rather than a flag, and nothing here parses it, so callers decide which
     * values count as complete.
     */
    private String salelistComplete;
    
    /**
     * Kept as text, so no arithmetic or scale is applied; a value such as 12.50 is returned
     * exactly as the string it was given.
     */
    private String salelistSum;
    
    /** 是否销货清单发票 */
    private String isSaleListInvoice;

   /** 发票来源 */
   private String invoiceSource;
   /** 发票风险等级 */
   private String invoiceRiskLevel;
   
   /** 发票来源地 */
   private String sourceArea;
   
   /**
    * sourceArea, invoiceSource and invoiceRiskLevel carry no key annotations and are read and
    * written through these plain accessors.
    */
   public String getSourceArea() {
	return sourceArea;
}

public void setSourceArea(String sourceArea) {
	this.sourceArea = sourceArea;
}

/**
 * checkStatus has no key annotation, unlike checkCode, so no key list names it and it stays null
 * until setCheckStatus is called.
 */
public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * Only delegates to Invoice's no-argument constructor, so every field declared here starts
     * null and no type or status is preset.
     */
    public TollInvoice() {
        super();
    }

    /**
     * 获取InvoiceCode
     */
    public String getInvoiceCode() {
        // May return null, because NullValidate on the field is only an annotation and this getter
        // performs no check of its own.
        return this.invoiceCode;
    }

    /**
     * 设置InvoiceCode
     */
    public void setInvoiceCode(String invoiceCode) {
        // Stores the argument as is, so an empty or padded string is kept rather than trimmed or
        // rejected.
        this.invoiceCode = invoiceCode;
    }

    /**
     * 获取InvoiceNo
     */
    public String getInvoiceNo() {
        // Returns the number exactly as stored; leading zeros survive because the field is a
        // String, not a numeric type.
        return this.invoiceNo;
    }

    /**
     * 设置InvoiceNo
     */
    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * 获取NumberConfirm
     */
    public String getNumberConfirm() {
        // numberConfirm and invoiceNo are separate fields and nothing here compares them, so they
        // can differ without any error.
        return this.numberConfirm;
    }

    /**
     * 设置NumberConfirm
     */
    public void setNumberConfirm(String numberConfirm) {
        this.numberConfirm = numberConfirm;
    }

    /**
     * 获取CodeConfirm
     */
    public String getCodeConfirm() {
        // codeConfirm is likewise independent of invoiceCode; no method here checks that the two
        // match.
        return this.codeConfirm;
    }

    /**
     * 设置CodeConfirm
     */
    public void setCodeConfirm(String codeConfirm) {
        this.codeConfirm = codeConfirm;
    }

    /**
     * 获取BuyerName
     */
    public String getBuyerName() {
        return this.buyerName;
    }

    /**
     * 设置BuyerName
     */
    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    /**
     * 获取BuyerTaxNo
     */
    public String getBuyerTaxNo() {
        return this.buyerTaxNo;
    }

    /**
     * 设置BuyerTaxNo
     */
    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * 获取CheckCode
     */
    public String getCheckCode() {
        // Kept as a String, so the check code's digits and any leading zeros come back exactly as
        // they were set.
        return this.checkCode;
    }

    /**
     * 设置CheckCode
     */
    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * 获取SalerName
     */
    public String getSalerName() {
        return this.salerName;
    }

    /**
     * 设置SalerName
     */
    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    /**
     * 获取SalerTaxNo
     */
    public String getSalerTaxNo() {
        return this.salerTaxNo;
    }

    /**
     * 设置SalerTaxNo
     */
    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * 获取SalerAddressPhone
     */
    public String getSalerAddressPhone() {
        return this.salerAddressPhone;
    }

    /**
     * 设置SalerAddressPhone
     */
    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    /**
     * 获取SalerAccount
     */
    public String getSalerAccount() {
        return this.salerAccount;
    }

    /**
     * 设置SalerAccount
     */
    public void setSalerAccount(String salerAccount) {
        // salerAccount has the longest CheckConvert list in this class, four keys against two for
        // RecognitionConvert; the setter stores whatever it is given.
        this.salerAccount = salerAccount;
    }

    /**
     * 获取BuyerAddressPhone
     */
    public String getBuyerAddressPhone() {
        return this.buyerAddressPhone;
    }

    /**
     * 设置BuyerAddressPhone
     */
    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    /**
     * 获取BuyerAccount
     */
    public String getBuyerAccount() {
        return this.buyerAccount;
    }

    /**
     * 设置BuyerAccount
     */
    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    /**
     * 获取InvoiceAmount
     */
    public BigDecimal getInvoiceAmount() {
        // Returns the stored BigDecimal with its scale unchanged, so 100.0 and 100.00 are unequal
        // under equals; use compareTo when the scale may vary.
        return this.invoiceAmount;
    }

    /**
     * 设置InvoiceAmount
     */
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        // BigDecimal is immutable, so keeping the caller's reference cannot let later changes leak
        // in; null is accepted.
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * 获取ProxyMark
     */
    public String getProxyMark() {
        return this.proxyMark;
    }

    /**
     * 设置ProxyMark
     */
    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    /**
     * 获取CancellationMark
     */
    public String getCancellationMark() {
        // cancellationMark has no annotation while invoiceStatus has a CheckConvert list, so the
        // two are set independently and nothing here keeps them consistent.
        return this.cancellationMark;
    }

    /**
     * 设置CancellationMark
     */
    public void setCancellationMark(String cancellationMark) {
        this.cancellationMark = cancellationMark;
    }

    /**
     * 发票状态
     */
    public String getInvoiceStatus() {
        return this.invoiceStatus;
    }

    /**
     * invoiceStatus lists invoiceState and invoiceStatus as keys but has no RecognitionConvert,
     * unlike invoiceNo and most other header fields.
     */
    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * 获取Remark
     */
    public String getRemark() {
        return this.remark;
    }

    /**
     * 设置Remark
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 获取Drawer
     */
    public String getDrawer() {
        return this.drawer;
    }

    /**
     * 设置Drawer
     */
    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    /**
     * 获取Reviewer
     */
    public String getReviewer() {
        return this.reviewer;
    }

    /**
     * 设置Reviewer
     */
    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    /**
     * 获取Type
     */
    public String getType() {
        return this.type;
    }

    /**
     * 设置Type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored Date object itself; Date is mutable, so a caller that changes it also
     * changes this invoice's value.
     */
    public Date getInvalidDate() {
        return invalidDate;
    }

    /**
     * Keeps the caller's Date reference rather than a copy, so later changes to that object show
     * up here.
     */
    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    /**
     * 获取Payee
     */
    public String getPayee() {
        return this.payee;
    }

    /**
     * 设置Payee
     */
    public void setPayee(String payee) {
        this.payee = payee;
    }

    /**
     * 获取DeductionFlag
     */
    public String getDeductionFlag() {
        return this.deductionFlag;
    }

    /**
     * 设置DeductionFlag
     */
    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    /**
     * 获取DeductionPurpose
     */
    public String getDeductionPurpose() {
        return this.deductionPurpose;
    }

    /**
     * 设置DeductionPurpose
     */
    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    /**
     * 获取AuthenticateFlag
     */
    public String getAuthenticateFlag() {
        return this.authenticateFlag;
    }

    /**
     * 设置AuthenticateFlag
     */
    public void setAuthenticateFlag(String authenticateFlag) {
        this.authenticateFlag = authenticateFlag;
    }

    /**
     * 获取AuthenticateTime
     */
    public Date getAuthenticateTime() {
        // Same sharing rule as invalidDate: the mutable Date object is returned, not a copy.
        return this.authenticateTime;
    }

    /**
     * 设置AuthenticateTime
     */
    public void setAuthenticateTime(Date authenticateTime) {
        this.authenticateTime = authenticateTime;
    }

    /**
     * 获取SelectTime
     */
    public Date getSelectTime() {
        // selectTime is shared the same way; changing the returned Date changes the invoice.
        return this.selectTime;
    }

    /**
     * 设置SelectTime
     */
    public void setSelectTime(Date selectTime) {
        this.selectTime = selectTime;
    }

    /**
     * 获取ManageStatus
     */
    public String getManageStatus() {
        return this.manageStatus;
    }

    /**
     * 设置ManageStatus
     */
    public void setManageStatus(String manageStatus) {
        this.manageStatus = manageStatus;
    }

    public String getMainGoodsName() {
        return mainGoodsName;
    }

    public void setMainGoodsName(String mainGoodsName) {
        this.mainGoodsName = mainGoodsName;
    }

    /**
     * taxPeriod is a String, not a Date, so its format is whatever the setter received; no parsing
     * or validation happens here.
     */
    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    /**
     * Unlike the Date-typed time fields, accountDate is a String, so callers must parse it
     * themselves and any format passes through unchecked.
     */
    public String getAccountDate() {
        return accountDate;
    }

    public void setAccountDate(String accountDate) {
        this.accountDate = accountDate;
    }

    /**
     * Returns null until setItems is called; there is no empty default array.
     */
    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    public String getOriginalSalerTaxNo() {
		return originalSalerTaxNo;
	}

	public void setOriginalSalerTaxNo(String originalSalerTaxNo) {
		this.originalSalerTaxNo = originalSalerTaxNo;
	}
	

	public String getOriginalSalerName() {
		return originalSalerName;
	}

	public void setOriginalSalerName(String originalSalerName) {
		this.originalSalerName = originalSalerName;
	}

	/**
	 * Overrides Invoice's accessor, so code holding an Invoice reference reads this class's
	 * continuousNo field.
	 */
	@Override
	public String getContinuousNo() {
        return continuousNo;
    }

    @Override
    public void setContinuousNo(String  continuousNo) {
        this.continuousNo = continuousNo;
    }

	public String getSalelistComplete() {
		return salelistComplete;
	}

	public void setSalelistComplete(String salelistComplete) {
		this.salelistComplete = salelistComplete;
	}

	public String getSalelistSum() {
		return salelistSum;
	}

	public void setSalelistSum(String salelistSum) {
		this.salelistSum = salelistSum;
	}

	/**
	 * Named like a boolean but typed String, so any text may be stored; no mapping to true or
	 * false happens here.
	 */
	public String getIsSaleListInvoice() {
		return isSaleListInvoice;
	}

	public void setIsSaleListInvoice(String isSaleListInvoice) {
		this.isSaleListInvoice = isSaleListInvoice;
	}

 public String getInvoiceSource() {
  return invoiceSource;
 }

 public void setInvoiceSource(String invoiceSource) {
  this.invoiceSource = invoiceSource;
 }

 /**
  * invoiceRiskLevel is a free String; no range or set of allowed values is enforced.
  */
 public String getInvoiceRiskLevel() {
  return invoiceRiskLevel;
 }

 public void setInvoiceRiskLevel(String invoiceRiskLevel) {
  this.invoiceRiskLevel = invoiceRiskLevel;
 }
}

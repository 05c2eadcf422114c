/*
 * Chooses the implementation of the apply and download service interfaces for a tax number. Each
 * method looks up the tax number's dk type through DeductionConstant.getDkType and returns a new
 * instance for it on every call. newInstanceForApply falls back to the type "2" implementation for
 * unknown types. newInstanceForInitApply and the download methods return null when nothing
 * matches, so callers must check for null.
 */
package kd.imc.rim.common.invoice.download;

import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.AisinoHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.AisinoInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.AisinoInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.BwHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.HolytaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqHeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputInvoiceInitApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputInvoiceInitDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.LqInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInOutInvoiceSyncDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInvoiceFileDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.ShuipanNewInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.ShuipanNewInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.ShuipanNewTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.TaxperiodInvoiceDownServiceImpl;

public class InvoiceDownServiceFactory {

	/**
	 * 获取在线抵扣状态请求服务
	 *
	 * @param taxNo 税号
	 * @return 抵扣状态请求服务
	 */
	public static  InputOutInvoiceApplyService newInstanceForApply(String taxNo){
		// Types "1" to "5" each map to their own class, and any other value, including null, gets
		// the type "2" implementation.
		String type = DeductionConstant.getDkType(taxNo);
		if ("2".equals(type)) { //航天信息
			return  new HolytaxInputOutInvoiceApplyServiceImpl();
		} else if ("3".equals(type)) {//航天金税
			return  new AisinoInputOutInvoiceApplyServiceImpl();
		}else if ("1".equals(type)) {//水盘新接口
			return  new ShuipanNewInputOutInvoiceApplyServiceImpl();
		}else if ("4".equals(type)) {//新电子税务局
			return  new NewEtaxInputOutInvoiceApplyServiceImpl();
		}else if ("5".equals(type)) { //川信
			return  new LqInputOutInvoiceApplyServiceImpl();
		}
		return new HolytaxInputOutInvoiceApplyServiceImpl();
	}

	/**
	 * 获取在线抵扣状态初始化服务
	 *
	 * @param taxNo 税号
	 * @return 初始化服务，不支持时为null
	 */
	public static  InputOutInvoiceApplyService newInstanceForInitApply(String taxNo){
		String dkType = DeductionConstant.getDkType(taxNo);
		// Only dk type "5" supports init apply, and every other type gets null.
		if ("5".equals(dkType)) {//川信
			return new LqInputInvoiceInitApplyServiceImpl();
		}
		return null;
	}

	/**
	 * 获取在线下载服务
	 *
	 * @param downType 下载类型
	 * @param taxNo 税号
	 * @return 下载服务，不支持时为null
	 */
	public static InvoiceDownService newInstanceForDown(String downType, String taxNo){
        // login defaults to false.
        return 	newInstanceForDown(downType,taxNo,false);
	}

	public static InvoiceDownService newInstanceForDown(String downType, String taxNo,boolean login){
		String dkType = DeductionConstant.getDkType(taxNo);
		return 	newInstanceForDownByDkType( downType,dkType,login,taxNo);
	}

	/**
	 * Takes the dk type directly instead of looking it up, but taxNo is still needed because the
	 * in/out branch for type "4" passes it to isAsyncDown.
	 */
	public static InvoiceDownService newInstanceForDownByDkType(String downType, String dkType,String taxNo){
		return 	newInstanceForDownByDkType( downType,dkType,false,taxNo);
	}

	/**
	 * downType selects the branch, and any downType other than the four named ones falls into the
	 * in/out branch. A dk type with no match inside its branch ends at the final null, for example
	 * DOWN_TYPE_TAXPERIOD with dk type "3".
	 */
	private static InvoiceDownService newInstanceForDownByDkType(String downType, String dkType, boolean login,String taxNo){
		if (InvoiceDownloadConstant.DOWN_TYPE_HEAD.equals(downType)) {//抬头下载
			if ("2".equals(dkType)) { //航天信息
				return new HeaderInvoiceDownServiceImpl();
			} else if ("3".equals(dkType)) {//航天金税
				return new AisinoHeaderInvoiceDownServiceImpl();
			}else if("5".equals(dkType)){
				return new  LqHeaderInvoiceDownServiceImpl();
			}else if("6".equals(dkType)) {
				return new BwHeaderInvoiceDownServiceImpl();
			}
		} else if (InvoiceDownloadConstant.DOWN_TYPE_TAXPERIOD.equals(downType)) {//抵扣期下载
			if ("1".equals(dkType)) {//水盘
				return new ShuipanNewTaxperiodInvoiceDownServiceImpl();
			} else if ("2".equals(dkType)) { //航天
				return new TaxperiodInvoiceDownServiceImpl();
			} else if ("4".equals(dkType)) { //新电子税务局
				return new NewEtaxTaxperiodInvoiceDownServiceImpl();
			}
		} else if (InvoiceDownloadConstant.DOWN_TYPE_INPUT_INIT.equals(downType)) {//发票初始化
			if ("5".equals(dkType)) {//川信
				return new LqInputInvoiceInitDownServiceImpl();
			}
		} else if (InvoiceDownloadConstant.DOWN_TYPE_INVOICE_FILE_DOWN.equals(downType)) { //文件下载
			if ("4".equals(dkType)) {//电子税务局
				return new NewEtaxInvoiceFileDownServiceImpl();
			}
		} else { //销项和进项
			if ("1".equals(dkType)) { //水盘
				// The login flag reaches only the type "1" and type "4" in/out implementations,
				// and the rest are built without it.
				return new ShuipanNewInOutInvoiceDownServiceImpl(login);
			} else if ("2".equals(dkType)) { //航天信息
				return new InOutputInvoiceDownServiceImpl();
			} else if ("3".equals(dkType)) {//航天金税
				return new AisinoInOutInvoiceDownServiceImpl();
			} else if ("4".equals(dkType)) {//新电子税务局
				// For type "4", isAsyncDown on the tax number decides between the synchronous and
				// the asynchronous implementation.
				if (!InvoiceDownloadConstant.isAsyncDown(taxNo)) {
					return new NewEtaxInOutInvoiceSyncDownServiceImpl(login);
				}
				return new NewEtaxInOutInvoiceDownServiceImpl(login);
			} else if ("5".equals(dkType)) { //川信
				return new LqInOutInvoiceDownServiceImpl();
			}
		}
		return null;
	}
}

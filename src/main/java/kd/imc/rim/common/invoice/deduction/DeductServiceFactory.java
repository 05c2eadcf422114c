/*
 * Chooses the deduction channel implementation for a dkType code and builds a new instance bound
 * to orgId on each call.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductService;

public class DeductServiceFactory {

	/**
	 * 按抵扣通道类型取抵扣服务：1水盘，4新电子税务局，其余航天信息
	 */
	public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
		// A null code, or any other code such as 2, 3, 5 or 6, falls through to
		// HolytaxDeductService.
		if ("1".equals(dkType)) {
			return new ShuipanNewDeductService(orgId);
		} else if ("4".equals(dkType)) {
			return new NewEtaxDeductService(orgId);
		}
		return new HolytaxDeductService(orgId);
	}
}

/*
 * Tests CheckContant's error-code helpers. Custom codes are looked up in rim_error_code rows
 * filtered by interface, and external codes are converted to product codes whose descriptions are
 * then read.
 */
package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CheckContantTest {

    @Test
    void customErrorCodeComesFromTheStoredCheckRow() {
        // One row for the check interface and one for recognition, so the lookup's interface
        // filter is exercised in both directions.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("rim_error_code");
        row.set("interface", "check");
        row.set("out_code", "E-77");
        row.set("rim_code", "0009");
        row.set("rim_desc", "not found at the tax bureau");
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("rim_error_code");
        other.set("interface", "recognition");
        other.set("out_code", "E-78");
        other.set("rim_code", "0001");
        SaveServiceHelper.save(new DynamicObject[]{row, other});

        // The external code E-77 resolves to the stored product code and description.
        ErrorCode code = CheckContant.getCustomErrorCode("E-77");
        assertEquals("0009", code.getCode());
        assertEquals("not found at the tax bureau", code.getMessage());
        // only rows of the check interface count, and a blank code is not looked up
        assertNull(CheckContant.getCustomErrorCode("E-78"));
        // E-79 has no row at all, which gives the same null as the recognition-only code.
        assertNull(CheckContant.getCustomErrorCode("E-79"));
        assertNull(CheckContant.getCustomErrorCode("  "));
    }

    @Test
    void externalCodesMapOntoProductCodesAndTheirTexts() {
        // Mapped external codes turn into product codes. An unmapped code such as 9999 passes
        // through unchanged, and null becomes an empty string.
        assertEquals("1004", CheckContant.convertAisinoErrCode("4000"));
        assertEquals("0314", CheckContant.convertAisinoErrCode("4011"));
        assertEquals("9999", CheckContant.convertAisinoErrCode("9999"));
        assertEquals("", CheckContant.convertAisinoErrCode(null));

        // 3109 and 1004 share one description text.
        assertEquals(CheckContant.getCheckResultDesc("3109"), CheckContant.getCheckResultDesc("1004"));
        assertEquals("该应用查验权限过期", CheckContant.getCheckResultDesc("0002"));
        // 0002 means different things before and after conversion. Read as a product code it is
        // the expired-permission text, while converted from an external code it becomes the
        // daily-limit message.
        assertEquals("该发票今日已查验5次，超过税局当日查验次数，请明日再上传",
                CheckContant.getCheckResultDesc(CheckContant.convertAisinoErrCode("0002")));
        // Unknown and null codes both give an empty description rather than null.
        assertEquals("", CheckContant.getCheckResultDesc("7777"));
        assertEquals("", CheckContant.getCheckResultDesc(null));
    }
}

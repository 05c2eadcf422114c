/*
 * Checks the result JSON built by ResultContant: the code and description taken from an ErrorType
 * or from a KDException's ErrorCode, success detection, and when the data key is present.
 */
package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

class ResultContantTest {

    @Test
    void resultsCarryCodesTextsAndData() {
        JSONObject login = ResultContant.createJSONObject(ErrorType.NEED_LOGIN);
        assertEquals("99711", login.getString(ResultContant.CODE));
        assertEquals("需要手工登录", login.getString(ResultContant.DESCRIPTION));
        // A non-success code and a null object both count as failure.
        assertFalse(ResultContant.isSuccess(login));
        assertFalse(ResultContant.isSuccess(null));
        assertTrue(ResultContant.isSuccess(ResultContant.createSuccessJSONObject("d")));

        JSONObject fromException = ResultContant.createJSONObject(new KDException(new ErrorCode("0315", "no code")));
        assertEquals("0315", fromException.getString(ResultContant.CODE));
        assertEquals("no code", fromException.getString(ResultContant.DESCRIPTION));
        // A result built from an exception has no data key at all, while the three-argument form
        // adds the key even when the data is null.
        assertFalse(fromException.containsKey(ResultContant.DATA));
        assertTrue(ResultContant.createJSONObject("2001", "empty", null).containsKey(ResultContant.DATA));
    }
}

/*
 * Holds two user type values and the parameter names "userId", "userType" and "resource" as string
 * constants, with no behavior.
 */
package kd.imc.rim.common.constant;

/**
 * 事件码
 */
public class EventCodeConstant {

	// 用户类型
	public static final String USER_TYPE_1 = "1";
	public static final String USER_TYPE_2 = "2";
	// 参数名
	public static final String PARAM_USERID = "userId";
	public static final String PARAM_USER_TYPE = "userType";
	public static final String PARAM_RESOURCE = "resource";

}

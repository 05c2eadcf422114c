/*
 * Immutable record of one failed verify item; VerifyService parses config as an integer for
 * severity and colour, so it must be numeric.
 */
package kd.imc.rim.common.invoice.verify.dto;

/**
 * 未通过的验证项：验证项标识、级别（config，数字越小越严重）和提示信息
 */
public class VerifyResultDto {

	private final String key;
	private final String config;
	private final String msg;

	public VerifyResultDto(String key, String config, String msg) {
		this.key = key;
		this.config = config;
		this.msg = msg;
	}

	public String getKey() {
		return key;
	}

	public String getConfig() {
		return config;
	}

	public String getMsg() {
		return msg;
	}
}

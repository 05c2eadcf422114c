/*
 * Immutable pair of a verify item key and its configured level string, built by
 * VerifyService.getVerifyItem.
 */
package kd.imc.rim.common.invoice.verify.dto;

/**
 * 验证项：验证项标识和配置的级别
 */
public class VerifyItem {

	private final String key;
	private final String config;

	public VerifyItem(String key, String config) {
		this.key = key;
		this.config = config;
	}

	public String getKey() {
		return key;
	}

	public String getConfig() {
		return config;
	}
}

/*
 * Evaluates configurable invoice rules whose failure levels come from the rim_verify
 * configuration. getVerifyItem builds the per-invoice items that are switched on, compare
 * evaluates one of them against an invoice map, and the two message methods format the failures as
 * text or HTML. verifySequenceNo works separately over a whole result array and appends
 * consecutive-number failures to each entry's existing verifyResult list.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.CaseFormat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 验证规则：配置类型 rim_verify 下 key 为验证项，value 为不通过时的级别。
 * 级别 0 最严重，1、2 依次减轻；3 或未配置表示不验证。
 */
public class VerifyService {

	public static final String CONFIG_TYPE = "rim_verify";
	/** 未查验 */
	public static final String ITEM_CHECK = "check";
	/** 购方为个人 */
	public static final String ITEM_PERSON = "person";
	/** 销方为税局黑名单 */
	public static final String ITEM_TAX_BLACKLIST = "tax_blacklist";
	/** 连号发票，只在按流水号验证时跨发票比较 */
	public static final String ITEM_SEQUENCE_NO = "sequence_no";

	/**
	 * sequence_no is left out because it compares invoices with each other and is handled only by
	 * verifySequenceNo.
	 */
	private static final String[] ITEMS = { ITEM_CHECK, ITEM_PERSON, ITEM_TAX_BLACKLIST };
	private static final String LEVEL_PASS = "3";

	public static JSONObject getVerfifyConfig(Map<String, Object> param) {
		JSONObject config = new JSONObject();
		// Copies the configured entries into a new object, so changes to the returned config do
		// not touch the source map.
		config.putAll(ImcConfigUtil.getValue(CONFIG_TYPE));
		return config;
	}

	/**
	 * 配置为验证的单张发票验证项
	 */
	public static List<VerifyItem> getVerifyItem(JSONObject config, Map<String, Object> param, Map<String, Object> mainMap) {
		// Items follow the order of ITEMS, and items whose level is blank or "3" are skipped.
		List<VerifyItem> items = new ArrayList<VerifyItem>(ITEMS.length);
		for (String key : ITEMS) {
			String level = getLevel(config, key);
			if (level != null) {
				items.add(new VerifyItem(key, level));
			}
		}
		return items;
	}

	private static String getLevel(JSONObject config, String key) {
		String level = StringUtils.trimToNull(config.getString(key));
		// Example: "  " or "3" gives null and the item is skipped, while " 1 " gives "1". Levels
		// must be numeric, because they are parsed as integers later.
		return level == null || LEVEL_PASS.equals(level) ? null : level;
	}

	/**
	 * 验证一项，通过时返回 null
	 */
	public static VerifyResultDto compare(VerifyItem item, Map<String, Object> param, Map<String, Object> mainMap) {
		String msg = null;
		if (ITEM_CHECK.equals(item.getKey())) {
			// Only types that need checking are flagged; check_status must equal the success
			// constant by equals, so a value of a different type counts as not checked.
			if (InputInvoiceTypeEnum.needCheck((Long) mainMap.get("invoice_type")) && !CheckContant.CHECK_STATUS_SUCCESS.equals(mainMap.get("check_status"))) {
				msg = ResManager.loadKDString("发票未查验", "VerifyService_0", "imc-rim-common", new Object[0]);
			}
		} else if (ITEM_PERSON.equals(item.getKey())) {
			// Only Boolean.TRUE counts; the string "true" does not flag the buyer as a person.
			if (Boolean.TRUE.equals(mainMap.get("personFlag"))) {
				msg = ResManager.loadKDString("购方为个人", "VerifyService_1", "imc-rim-common", new Object[0]);
			}
		} else if (ITEM_TAX_BLACKLIST.equals(item.getKey())) {
			// Any non-null value counts as a failure, and its text is used directly as the
			// message; it must be a String.
			msg = (String) mainMap.get("tax_blacklist");
		}
		return msg == null ? null : new VerifyResultDto(item.getKey(), item.getConfig(), msg);
	}

	public static Object getResultMsg(List<VerifyResultDto> resultList) {
		List<String> msgs = new ArrayList<String>(resultList.size());
		for (VerifyResultDto dto : resultList) {
			msgs.add(dto.getMsg());
		}
		// Messages are joined with ";", and an empty list gives "".
		return String.join(";", msgs);
	}

	/**
	 * 0、1 级红色，2 级橙色
	 */
	public static Object getResultMsgHtml(List<VerifyResultDto> resultList) {
		StringBuilder sb = new StringBuilder();
		for (VerifyResultDto dto : resultList) {
			// Example: levels "0" and "1" give red, and "2" gives orange.
			String color = Integer.parseInt(dto.getConfig()) < 2 ? "#FF0000" : "#FF9900";
			sb.append("<p style=\"color:").append(color).append("\">").append(dto.getMsg()).append("</p>");
		}
		return sb.toString();
	}

	/**
	 * 连号：同一销方、同一发票代码下号码相差 1 的发票，各自加一条验证结果，并更新级别和提示
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray verifySequenceNo(Map<String, Object> param, JSONArray result) {
		// When the level is blank or "3", the array is returned untouched.
		String level = getLevel(getVerfifyConfig(param), ITEM_SEQUENCE_NO);
		if (level == null) {
			return result;
		}
		Map<String, JSONObject> invoiceMap = new HashMap<String, JSONObject>(result.size());
		for (int i = 0; i < result.size(); i++) {
			// When two invoices share the same key, the later one replaces the earlier one in the
			// map.
			String key = sequenceKey(result.getJSONObject(i), 0);
			if (key != null) {
				invoiceMap.put(key, result.getJSONObject(i));
			}
		}
		for (int i = 0; i < result.size(); i++) {
			JSONObject json = result.getJSONObject(i);
			// Checks both neighbours. Example: number 00012345 looks up 00012344 and 00012346, and
			// finding both adds two results.
			for (int step = -1; step <= 1; step += 2) {
				JSONObject other = invoiceMap.get(sequenceKey(json, step));
				if (other == null) {
					continue;
				}
				String msg = String.format(ResManager.loadKDString("与发票%1$s连号", "VerifyService_2", "imc-rim-common", new Object[0]),
						getValue(other, "invoice_no"));
				// Each entry must already hold a mutable verifyResult list and a numeric
				// errorLevel.
				List<VerifyResultDto> resultList = (List<VerifyResultDto>) json.get("verifyResult");
				resultList.add(new VerifyResultDto(ITEM_SEQUENCE_NO, level, msg));
				// A lower number is more severe, so errorLevel only moves to the sequence level
				// when that level is stricter.
				if (Integer.parseInt(level) < Integer.parseInt(json.getString("errorLevel"))) {
					json.put("errorLevel", level);
				}
				json.put("validateMessage", getResultMsg(resultList));
				json.put("validateMessage_html", getResultMsgHtml(resultList));
			}
		}
		return result;
	}

	/**
	 * 销方|发票代码|号码加 step（保留前导 0），号码不是数字时为 null
	 */
	private static String sequenceKey(JSONObject json, int step) {
		String no = getValue(json, "invoice_no");
		// isNumeric rejects "", so invoices with no number never take part.
		if (!StringUtils.isNumeric(no)) {
			return null;
		}
		// Example: "0099" plus 1 gives "100", which is padded to "0100"; "0100" minus 1 gives
		// "99", which is padded to "0099".
		String seq = new BigInteger(no).add(BigInteger.valueOf(step)).toString();
		return getValue(json, "saler_tax_no") + '|' + getValue(json, "invoice_code") + '|' + StringUtils.leftPad(seq, no.length(), '0');
	}

	/**
	 * 转换后的结果字段为驼峰，未转换的为发票池字段名
	 */
	private static String getValue(JSONObject json, String key) {
		String value = json.getString(key);
		// Example: "saler_tax_no" falls back to "salerTaxNo"; when both are missing the result is
		// "", never null.
		return value != null ? value : StringUtils.defaultString(json.getString(CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, key)));
	}
}

/*
 * Loads invoices together with their detail and file records, runs the configured verification
 * rules over them, and writes back a delete status when a verification result blocks storage. Each
 * loader returns one map per invoice with the keys "main", "detail" and "file". verify flattens
 * each map into a single field map, adds a person-buyer flag and a tax-blacklist message, and
 * compares it against the VerifyItem list from VerifyService. Invoices held in rim_invoice_uncheck
 * carry their detail and file as JSON in invoice_detail_tag, and these supply or replace the
 * stored detail. The status updaters mark matching rows in the detail entity, rim_invoice and
 * rim_invoice_uncheck, and first restore the earlier original-file state on main invoices.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;

public class VerifyUtil {

	private static Log logger = LogFactory.getLog(VerifyUtil.class);
	
	/**
	 * Matches a buyer name that contains any of these organisation words anywhere, including 厂 or
	 * 企业 followed by a full-width or ASCII opening parenthesis; a match makes isPersonInvoice
	 * return false.
	 */
	public static final Pattern ANY_POSITION = Pattern
			.compile(".*(公司|中心|地质局|事务所|协会|有限合伙|医院|公安局|集团|超市|厂（|厂\\(|企业（|企业\\(|（有限|\\(有限).*");
	/**
	 * Organisation suffixes that must end the name: matches() with a leading .* and a trailing $
	 * succeeds only when one of these words is the last text.
	 */
	public static final Pattern END_WITH = Pattern.compile(
			".*(海鲜城|宾馆|机场|经销处|支队|小学|中学|大学|代理|组织|机关|幼儿园|办事处|学校|办公室|家具城|养殖场|商场|西饼屋|药房|工作室|球馆|公园|军事代表室|部队|海关|餐厅|面馆|包子铺|试验室|报社)$");
	/**
	 * Single-character suffixes; isPersonInvoice applies them only to names longer than five
	 * characters, so a short name ending in one of these characters is not taken as an
	 * organisation.
	 */
	public static final Pattern END_WITH_LESS_5 = Pattern.compile(
			".*(厂|店|部|局|会|所|院|行|站|社)$");
	/**
	 * Eleven-digit mobile-number shape: a leading 1, one of the listed second and third digit
	 * groups, then eight digits. A buyer tax number of this shape counts as personal.
	 */
	private static final Pattern PHONE_PATTERN = Pattern
			.compile("^1([358][0-9]|4[579]|66|7[0135678]|9[89])[0-9]{8}$");
	/**
	 * Two alternatives: an 18-character number with a year starting 18, 19, 2x or 3x, a month of
	 * 01-12, a day, three digits and a digit or X check character; or a 15-character form with a
	 * two-digit year, two trailing digits and a check character. A buyer tax number that matches
	 * counts as personal.
	 */
	private static final Pattern IDENTITY_NO_PATTERN = Pattern.compile(
			"(^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{2}[0-9Xx]$)");
	

	
	/**
	 * 客户端主动查验-验证
	 * @param param
	 * @param idList 主表id list
	 * @param uncheckIdList 未查验表id list
	 * @return JSONArray
	 */
	public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> idList,List<Long> uncheckIdList, boolean convertFlag) {
		// Ids from rim_invoice and ids from rim_invoice_uncheck are loaded together; the checked
		// invoices come first, and the output array keeps that order.
		List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectByMainIds(idList,uncheckIdList);
		return verify(param, dataList, convertFlag);
		
	}
	
	/**
	 * 客户端主动查验-验证
	 * @param param
	 * @param idList 主表id list
	 * @return JSONArray
	 */
	public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> idList, boolean convertFlag) {
		List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectByMainIds(idList);
		return verify(param, dataList, convertFlag);
	}
	
	/**
	 * 预制验证-验证
	 * @param param
	 * @param serialList 发票流水list
	 * @return JSONArray
	 */
	public static JSONArray verifyBySerialNos(Map<String, Object> param, List<String> serialList, boolean convertFlag) {
		List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectBySerialNos(serialList);
		JSONArray result=verify(param, dataList, convertFlag);		
		// The array built by verify is handed to verifySequenceNo and its return value is what
		// callers get, so this extra sequence check runs only on the serial-number path.
		return VerifyService.verifySequenceNo(param, result);
	}
	
	/**
	 * 验证
	 * @param param
	 * @param dataList
	 * @return JSONArray
	 */
	@SuppressWarnings("unchecked")
	private static JSONArray verify(Map<String, Object> param, List<Map<String, DynamicObject>> dataList, boolean convertFlag) {
		JSONArray resultArray =  new JSONArray();
		// A null or empty input returns an empty array before any config is read.
		if (dataList == null || dataList.isEmpty()) {
			return resultArray;
		}
		// The config is read once and shared by every invoice in the batch.
		JSONObject config = VerifyService.getVerfifyConfig(param);
		
		// String.valueOf turns a missing resource into the text "null", and the converter receives
		// that text.
		String resource = String.valueOf(param.get("resource"));
		
		for (Map<String, DynamicObject> map : dataList) {
			
			DynamicObject mainObj = map.get("main");
			Long invoiceType;
			// If reading invoice_type as a reference fails for any reason, including a null
			// reference, the field is read again as a plain long id.
			try {
				DynamicObject invoiceTypeObj  = mainObj.getDynamicObject("invoice_type");
				invoiceType = invoiceTypeObj.getLong("id");
			} catch (Exception e) {
				invoiceType = mainObj.getLong("invoice_type");
			}
			
			Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
			Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
			// File fields and then detail fields are merged into the main map, so the rules and
			// the converter see one flat record. This happens before the person and blacklist
			// checks, so those checks read the merged buyer and seller fields.
			InvoiceConvertService.putAll(mainMap, fileMap);
			InvoiceConvertService.putAll(mainMap, bodyMap);
			
			InvoiceConvertService.updateAirInvocieAmount(invoiceType, mainMap, bodyMap);
			mainMap.put("personFlag", isPersonInvoice(mainMap));
			mainMap.put("tax_blacklist", isTaxBlackListInvoice(mainMap));
			// id is put after the merges, so an id that came from the detail or file record cannot
			// stand as the invoice id.
			mainMap.put("id", mainObj.getLong("id"));
			// The rule list depends on the config, the request parameters and the merged record.
			List<VerifyItem> list = VerifyService.getVerifyItem(config, param, mainMap);
			JSONObject result = null;			
			// With convertFlag set, the output uses the converter's field layout and gains mainId.
			// Without it, the merged fields are copied as they are, so callers see the internal
			// field names.
			if(convertFlag) {
				InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, resource);
				result = convertService.convert(mainMap);
				result.put("mainId", mainObj.getLong("id"));
			}else {
				result = new JSONObject();
				result.putAll(mainMap);
			}
			
			List<VerifyResultDto> resultList = new ArrayList<VerifyResultDto>(8);
			VerifyResultDto dto = null;
			// The level starts at 3 and drops to the smallest numeric config among the returned
			// results. For example, results with configs 2 and 1 give errorLevel 1, and no results
			// keeps 3. Both values are parsed as integers, so each config must be numeric text.
			String level = "3";
			
			for (VerifyItem item : list) {
				dto = VerifyService.compare(item, param, mainMap);
				// A null from compare gives no result for this item, so it neither appears in the
				// messages nor changes the level.
				if (dto == null) {
					continue;
				}

				resultList.add(dto);
				if (Integer.parseInt(dto.getConfig()) < Integer.parseInt(level)) {
					level = dto.getConfig();
				}
			}

			result.put("errorLevel", level);
			result.put("validateMessage", VerifyService.getResultMsg(resultList));
			result.put("verifyResult", resultList);
			result.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
			// invoice_info is taken from the merged map in both branches.
			result.put("invoice_info", mainMap.get("invoice_info"));
			
			resultArray.add(result);
		}

		return resultArray;
	}

	
	/**
	 * 根据发票流水查询主表和明细表数据
	 * @param serialNoList
	 * @param fileCache 允许取文件缓存，若插入发票需要查询明细原文件，传true否则传false
	 * @return List<Map<String, DynamicObject>>
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectBySerialNos(List<String> serialNoList, boolean fileCache) {
		QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNoList);
		String mainFields = MetadataUtil.getFields("rim_invoice");
		// Full rim_invoice objects are loaded so that invoice_type is a reference with an id,
		// which queryDetail reads.
		DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields, new QFilter[] { serialFilter });
	
		// serialNoList drives the cache lookups and serialFilter drives the file query; the order
		// of the returned list follows mainCollection, not serialNoList.
		return queryDetail(serialNoList, serialFilter, mainCollection, fileCache);
	}

	/**
	 * 根据发票流水查询主表和明细表数据
	 * @param serialNoList
	 * @return List<Map<String, DynamicObject>>
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectBySerialNos(List<String> serialNoList) {
		// The file cache is allowed by default.
		return queryInvoiceDynamicObjectBySerialNos(serialNoList,true);
	}

	/**
	 * 不验证，直接返回数据
	 * @param mainIdList
	 * @param uncheckIdList
	 * @param resource
	 * @return Map<String, Object> data: JSONArray
	 */
	public static Map<String, Object> noVerify(List<Long> mainIdList, List<Long> uncheckIdList, String resource) {

		// The loading matches the verification path, but no rules run; each record is only
		// converted for the given resource.
		List<Map<String, DynamicObject>> list = queryInvoiceDynamicObjectByMainIds(mainIdList,uncheckIdList);
		logger.info("openservice noVerify list:{}", list);
		
		JSONArray data = new JSONArray();
		for (Map<String, DynamicObject> map : list) {

			DynamicObject mainObj = map.get("main");
			
			Long invoiceType;
			try {
				DynamicObject invoiceTypeObj  = mainObj.getDynamicObject("invoice_type");
				invoiceType = invoiceTypeObj.getLong("id");
			} catch (Exception e) {
				invoiceType = mainObj.getLong("invoice_type");
			}
			
			// Unlike verify, the converter is created from the type alone and receives the
			// resource through a setter, and no personFlag, tax_blacklist or id keys are added
			// before conversion.
			InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
			convertService.setResource(resource);

			Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
			Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
			InvoiceConvertService.putAll(mainMap, fileMap);
			InvoiceConvertService.putAll(mainMap, bodyMap);
			data.add(convertService.convert(mainMap));
		}

		// The converted records go into the standard success object under "data".
		Map<String, Object> result = ResultContant.createSuccessJSONObject();
		result.put("data", data);
		return result;
	}
	
	/**
	 * 根据发票流水查询主表和明细表数据	
	 * @param serialNo 发票流水号
	 * @return map<String, DynamicObject> main, detail, file
	 */
	public static Map<String, DynamicObject> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
		QFilter serialFilter = new QFilter("serial_no", QCP.equals, serialNo);
		String mainFields = MetadataUtil.getFields("rim_invoice");
		// queryOne returns a plain query row, so invoice_type is read directly as a long id below.
		DynamicObject mainInvoice = QueryServiceHelper.queryOne("rim_invoice", mainFields,  new QFilter[] { serialFilter });
		Map<String, DynamicObject> mainDetailMap = new HashMap<String, DynamicObject>(2);
		// When no main invoice is found, the map is returned empty, with no detail or file key.
		if (mainInvoice == null) {
			return mainDetailMap;
		}
		// 明细
		Long invoiceType = mainInvoice.getLong("invoice_type");
		String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
		String tenantNo = TenantUtils.getTenantNo();
		DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[] {serialNo});
		
		DynamicObject detailInvoice = null;
		if (detail != null && detail.length > 0) {
			// Only the first loaded detail row is kept; when none exists, "detail" is still put
			// with a null value.
			detailInvoice = detail[0];
		}
		mainDetailMap.put("main", mainInvoice);
		mainDetailMap.put("detail", detailInvoice);
		
		// 文件
		DynamicObjectCollection fileCollection = QueryServiceHelper.query("rim_invoice_file",
				"serial_no,file_hash,original_type,original_filename,pdf_url,ofd_url,image_url,snapshot_url,icon_url,rotation_angle,region,pixel",
				new QFilter[] { serialFilter });
		// Only the first file row is used. This field list has no xml_url, no cache is consulted,
		// and the "file" key is absent when no row exists.
		if (!CollectionUtils.isEmpty(fileCollection)) {
			mainDetailMap.put("file", fileCollection.get(0));
		}
		return mainDetailMap;
	}
	
	/**
	 * 根据主表id查询主表和明细表数据
	 * @param idList
	 * @param uncheckIdList
	 * @return List<Map<String, DynamicObject>>
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectByMainIds(List<Long> idList,
			List<Long> uncheckIdList) {
		// Stays null until the checked list is built, so the unchecked branch can decide whether
		// to append to it or return its own list.
		List<Map<String, DynamicObject>> invoiceList =null;
		if (!CollectionUtils.isEmpty(idList)) {
			QFilter idFilter = new QFilter("id", QCP.in, idList);
			String mainFields = MetadataUtil.getFields("rim_invoice");
			DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields,
					new QFilter[] { idFilter });
			// Serial numbers come from the rows actually loaded, so ids that match nothing drop
			// out silently.
			List<String> serialNoList = Arrays.asList(mainCollection).stream().map((s) -> s.getString("serial_no"))
					.collect(Collectors.toList());
			QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNoList);
			 invoiceList = queryDetail(serialNoList, serialFilter, mainCollection,true);
		}
		if (!CollectionUtils.isEmpty(uncheckIdList)) {
			QFilter idFilter = new QFilter("id", QCP.in, uncheckIdList);
			String uncheckMainFields =MetadataUtil.getFields("rim_invoice_uncheck");
			DynamicObject[] mainCollection= BusinessDataServiceHelper.load("rim_invoice_uncheck", uncheckMainFields,
					new QFilter[] { idFilter });
			List<Map<String, DynamicObject>> uncheckinvoiceList =queryUncheckDetail(mainCollection);
			if(invoiceList==null) {
				// When only unchecked ids produced a list, that list is returned directly.
				return uncheckinvoiceList;
			}
			invoiceList.addAll(uncheckinvoiceList);
		}
		// With both id lists empty, the result is a new empty list.
		return invoiceList == null ? new ArrayList<Map<String, DynamicObject>>(0) : invoiceList;
	}
	
	
	/**
	 * 查询未查验暂存的明细表数据
	 * @param mainCollection
	 * @return List<Map<String, DynamicObject>> 
	 */
	private static List<Map<String, DynamicObject>> queryUncheckDetail(DynamicObject[] mainCollection) {
		// One map per row, in input order, with none skipped.
		List<Map<String, DynamicObject>> invoiceList = new ArrayList<Map<String, DynamicObject>>(mainCollection.length);
		for (DynamicObject object : mainCollection) {
			invoiceList.add(getUncheckDetail(object));
		}
		return invoiceList;
	}

	/**
	 * 获取未查验暂存的明细表数据
	 * @param object 未查验发票
	 * @return Map<String, DynamicObject> main, detail, file
	 */
	public static Map<String, DynamicObject> getUncheckDetail(DynamicObject object) {
		Map<String, DynamicObject> map = new HashMap<String, DynamicObject>(4);
		// "main" is set before parsing, so a failure below still returns a map that holds the
		// invoice; "detail" and "file" are absent when the tag is empty or parsing fails.
		map.put("main", object);
		try {
			// invoice_detail_tag holds JSON with a "detail" object for the type-specific entity
			// and a "file" object for rim_invoice_file; each is copied onto a new, unsaved
			// DynamicObject.
			String detailJson= object.getString("invoice_detail_tag");
			Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue((object.get("invoice_type")));
			if (StringUtils.isNotEmpty(detailJson)) {
				String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
				JSONObject detailFile = JSONObject.parseObject(detailJson);
				JSONObject invoiceDetailJson=detailFile.getJSONObject("detail");
				JSONObject fileObjectJson=detailFile.getJSONObject("file");
				DynamicObject invoiceObject= BusinessDataServiceHelper.newDynamicObject(entity);
				DynamicObject fileObject= BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
				map.put("detail",DynamicObjectUtil.jsonToDynamicObject(invoiceDetailJson, invoiceObject));
				map.put("file", DynamicObjectUtil.jsonToDynamicObject(fileObjectJson, fileObject));
			}
		} catch (Exception e) {
			// Any failure is logged at info level and swallowed, so the caller gets the main-only
			// map.
			logger.info("未查验发票明细test" +e);
		}
		return map;
	}
	
	/**
	 * 根据主表id查询主表和明细表数据
	 * @param idList
	 * @return List<Map<String, DynamicObject>>
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectByMainIds(List<Long> idList) {
		// This overload has no empty-list check before querying and always allows the file cache.
		QFilter idFilter = new QFilter("id", QCP.in, idList);
		String mainFields = MetadataUtil.getFields("rim_invoice");
		DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields, new QFilter[] { idFilter });
		List<String> serialNoList = Arrays.asList(mainCollection).stream().map((s) -> s.getString("serial_no")).collect(Collectors.toList());
		QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNoList);
		
		return queryDetail(serialNoList, serialFilter, mainCollection, true);
	}

	/**
	 * Joins each loaded main record with its detail and file by serial number. Details load with
	 * one query per detail entity. For invoices whose type needs checking but whose check_status
	 * is not success, a detail parsed from rim_invoice_uncheck replaces the stored one. Files come
	 * from the cache first when fileCache is true, then from rim_invoice_file for serial numbers
	 * still missing. A missing detail or file leaves null under its key.
	 */
	private static List<Map<String, DynamicObject>> queryDetail(List<String> serialNoList, QFilter serialFilter,
			DynamicObject[] mainCollection, boolean fileCache) {
		List<Map<String, DynamicObject>> invoiceList = new ArrayList<Map<String, DynamicObject>>(mainCollection.length);
		// Serial numbers are grouped by detail entity so each entity is queried once; for example,
		// three invoices of two types give two entries and two queries.
		Map<String, List<String>> typeSerialMap = Maps.newHashMapWithExpectedSize(mainCollection.length);
		List<String> uncheckSerialNoList = new ArrayList<String>(8);
		for (DynamicObject obj : mainCollection) {
			DynamicObject invoiceTypeObj = obj.getDynamicObject("invoice_type");
			String entity = InputInvoiceTypeEnum.getEntity(invoiceTypeObj.getLong("id"));
			List<String> list = typeSerialMap.get(entity);
			if (list == null) {
				list = new ArrayList<String>(8);
			}
			
			String checkStatus = obj.getString("check_status");
			String serialNo = obj.getString("serial_no");
			// 未查验条目暂存
			if (InputInvoiceTypeEnum.needCheck(invoiceTypeObj.getLong("id")) && !CheckContant.CHECK_STATUS_SUCCESS.equals(checkStatus)) {
				uncheckSerialNoList.add(serialNo);
			}
			
			list.add(obj.getString("serial_no"));
			typeSerialMap.put(entity, list);
		}

		// 查询明细信息 {serial_no:detail}
		String tenantNo = TenantUtils.getTenantNo();
		Map<String, DynamicObject> bodyMap = new HashMap<String, DynamicObject>(16);
		for (Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
			// The detail load is scoped to the current tenant number and to the serial numbers of
			// one entity.
			DynamicObject[] dynamics = InvoiceQueryService.loadBySerialNo(entry.getKey(), tenantNo, entry.getValue().toArray(new String[entry.getValue().size()]));
			if (dynamics != null) {
				for (DynamicObject obj : dynamics) {
					bodyMap.put(obj.getString("serial_no"), obj);
				}
			}
		}
		
		// 查询未查验暂存的明细
		if (!uncheckSerialNoList.isEmpty()) {
			QFilter filter = new QFilter("serial_no", "in", uncheckSerialNoList);
			String uncheckFields = MetadataUtil.getFields("rim_invoice_uncheck");
			DynamicObject[] uncheckCollection = BusinessDataServiceHelper.load("rim_invoice_uncheck", uncheckFields,
					new QFilter[] { filter });
			if (uncheckCollection != null) {
				for (DynamicObject obj : uncheckCollection) {
					Map<String, DynamicObject> uncheckDetail = getUncheckDetail(obj);
					// When no detail could be parsed, the stored detail found earlier, if any, is
					// kept.
					if(uncheckDetail==null || uncheckDetail.get("detail") ==null) {
						continue;
					}
					bodyMap.put(obj.getString("serial_no"), uncheckDetail.get("detail"));
				}
			}
		}

		// 查询文件 {serial_no:file}
		DynamicObjectCollection fileCollection = QueryServiceHelper.query("rim_invoice_file",
				"serial_no,file_hash,original_type,original_filename,pdf_url,ofd_url,image_url,snapshot_url,xml_url,icon_url,rotation_angle,region,pixel",
				new QFilter[] { serialFilter });
		Map<String, DynamicObject> fileMap = new HashMap<String, DynamicObject>(fileCollection.size());

		// 从缓存中获取文件信息
		if (serialNoList != null && fileCache) {
			for (String serialNo : serialNoList) {
				String str = CacheHelper.get("FileCache:" + serialNo);

				if (StringUtils.isNotEmpty(str)) {
					JSONObject json = JSONObject.parseObject(str);

					DynamicObject fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
					fileObj.set("serial_no", serialNo);
					fileObj.set("original_type", json.getString("original_type"));
					fileObj.set("original_filename", json.getString("original_filename"));
					fileObj.set("pdf_url", json.getString("pdf_url"));
					fileObj.set("ofd_url", json.getString("ofd_url"));
					fileObj.set("image_url", json.getString("image_url"));
					fileObj.set("snapshot_url", json.getString("snapshot_url"));
					fileObj.set("xml_url", json.getString("xml_url"));
					fileObj.set("icon_url", json.getString("icon_url"));
					fileObj.set("rotation_angle", json.getString("rotation_angle"));
					fileObj.set("region", json.getString("region"));
					fileObj.set("pixel", json.getString("pixel"));
					fileMap.put(serialNo, fileObj);
				}
			}
		}

		// 缓存中已有的文件信息优先，其余取查询结果
		for (DynamicObject object : fileCollection) {
			String serialNo = object.getString("serial_no");
			if (!fileMap.containsKey(serialNo)) {
				fileMap.put(serialNo, object);
			}
		}

		// One map per main record, in mainCollection order.
		for (DynamicObject object : mainCollection) {
			String serialNo = object.getString("serial_no");
			Map<String, DynamicObject> map = new HashMap<String, DynamicObject>(4);
			map.put("main", object);
			map.put("detail", bodyMap.get(serialNo));
			map.put("file", fileMap.get(serialNo));
			invoiceList.add(map);
		}
		return invoiceList;
	}
	
	/**
	 * 是否个人发票
	 * @param invoiceMap
	 * @return 是否个人发票
	 */
	public static boolean isPersonInvoice(Map<String, Object> invoiceMap) {
		// The type is cast to Long, so the merged map must hold it as a Long. Types that need no
		// check, and used-car, air and train electronic invoices, are never personal.
		Long invoiceType =  (Long) invoiceMap.get("invoice_type");
		if (!InputInvoiceTypeEnum.needCheck(invoiceType) || 
				InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType) 
				|| InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
			return false;
		}
		
		String buyerTaxNo = (String) invoiceMap.get("buyer_tax_no");
		String buyerName = (String) invoiceMap.get("buyer_name");
		
		// 根据购方税号识别
		if (StringUtils.isNotBlank(buyerTaxNo) && !IDENTITY_NO_PATTERN.matcher(buyerTaxNo).matches()
				&& !PHONE_PATTERN.matcher(buyerTaxNo).matches()) {
			return false;
		}
		
		// 根据购方名称识别
		if (StringUtils.isNotBlank(buyerName)
				&& (ANY_POSITION.matcher(buyerName).matches() 
					|| END_WITH.matcher(buyerName).matches()
					|| (buyerName.length() > 5 && END_WITH_LESS_5.matcher(buyerName).matches()))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 税局黑名单
	 * @param invoiceMap
	 * @return 销方在黑名单中时返回提示信息，否则返回null
	 */
	public static String isTaxBlackListInvoice(Map<String, Object> invoiceMap) {

		String salerTaxNo = (String) invoiceMap.get("saler_tax_no");
		// The seller tax number is used first, with the seller id number as fallback; if both are
		// empty, null is returned without a query.
		if(StringUtils.isEmpty(salerTaxNo)) {
			salerTaxNo =(String) invoiceMap.get("saler_id_no");
			if(StringUtils.isEmpty(salerTaxNo)) {
				return null;
			}
		}
		
		QFilter blackListFilter = new QFilter("tax_payer_no", QCP.equals,salerTaxNo );
		// 排除黑名单类型为4的数据
		QFilter blacklistTypeFilter = new QFilter("black_list_type", "!=", "4");
		DynamicObject blackListData = QueryServiceHelper.queryOne("rim_black_list_data","case_detail, case_nature", new QFilter[] { blackListFilter ,blacklistTypeFilter});
		
		if (!ObjectUtils.isEmpty(blackListData)) {
			// A non-empty row becomes the message stored as tax_blacklist; no match gives null.
			return getFormatInfo(blackListData);
		}else {
			return null;
		}
		
	}

	private static String getFormatInfo(DynamicObject blackListData) {
		
		String caseDetail = blackListData.getString("case_detail");
		String caseNature = blackListData.getString("case_nature");

		StringBuilder sb = new StringBuilder();
		// When a case nature is present, it fills the first placeholder and the trimmed case
		// detail fills the second.
		if (StringUtils.isNotBlank(caseNature)) {// 优先展示
			String msg = String.format(ResManager.loadKDString("销方为税局公示的涉[%1$s]违法失信纳税人:%2$s",
					"VerifyUtil_0", "imc-rim-common", new Object[0]),
					caseNature,StringUtils.trimToEmpty(caseDetail));
			sb.append(msg);
			return sb.toString();
		}
		
		// 无案件性质时从案件详情中截取标题和内容
		String title = StringUtils.substringBefore(caseDetail,
				ResManager.loadKDString("经国家", "VerifyUtil_1", "imc-rim-common", new Object[0]));
		String content = StringUtils.substringAfterLast(caseDetail,
				ResManager.loadKDString("主要存在以下问题:", "VerifyUtil_2", "imc-rim-common", new Object[0]));
		// A non-blank title uses the same template as the case-nature branch. Otherwise a generic
		// message is used, with a full-width colon and the content appended only when the content
		// is not blank.
		if (StringUtils.isNotBlank(title)) {
			String msg = String.format(ResManager.loadKDString("销方为税局公示的涉[%1$s]违法失信纳税人:%2$s",
					"VerifyUtil_0", "imc-rim-common", new Object[0]), title, content);
			sb.append(msg);
		} else {
			sb.append(ResManager.loadKDString("销方为税局公示的涉违法失信纳税人", "VerifyUtil_3", "imc-rim-common",
					new Object[0]));
			if (StringUtils.isNotBlank(content)) {
				sb.append('：').append(content);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 根据全量校验规不通过
	 * @param errorLevel 校验错误级别
	 * @param serialNo 发票流水号
	 * @param invoiceType 发票类型
	 * @param flag 开关
	 */
	public static void updateDataStatus(String errorLevel, String serialNo, Long invoiceType, Boolean flag) {
		// rimUser defaults to 0.
		updateDataStatus(errorLevel, serialNo, invoiceType, flag, 0L);
	}

	/**
	 * Marks one invoice's rows, found by serial number, as delete "1" when the verify result
	 * should block storage. Nothing happens for an empty serial number, a null type or a false
	 * flag.
	 */
	public static void updateDataStatus(String errorLevel, String serialNo, Long invoiceType, Boolean flag,Long rimUser) {
		logger.info("updateDataStatus serialNo:{}, boolean flag:{},errorLevel:{}",serialNo,flag,errorLevel);
		if (StringUtils.isEmpty(serialNo) || invoiceType == null) {
			return;
		}

		if (!flag) {
			return;
		}
		
		// 校验结果不通过
		String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
		// Storage is kept only when config verify_save is "0" and errorLevel is "0". Any other
		// pair, for example verify_save "1" with level "0", updates the detail entity, then
		// rim_invoice, then rim_invoice_uncheck.
		boolean checkFlag = "0".equals(verifySaveFlag) && "0".equals(errorLevel);
		if (!checkFlag) {
			// 更新明细信息状态
			updateInvoiceDelStatus(serialNo, InputInvoiceTypeEnum.getEntity(invoiceType),rimUser);

			// 更新主单据
			updateInvoiceDelStatus(serialNo, "rim_invoice",rimUser);

			// 更新未查验单据
			updateInvoiceDelStatus(serialNo, "rim_invoice_uncheck",rimUser);
		}
	}

	/**
	 * 更新单据删除状态
	 * @param serialNo 发票流水号
	 * @param entityName 单据标识
	 */
	public static void updateInvoiceDelStatus(String serialNo, String entityName) {
		// rimUser defaults to 0.
		updateInvoiceDelStatus(serialNo, entityName,0L);
	}

	public static void updateInvoiceDelStatus(String serialNo, String entityName,Long rimUser) {
		List<String> serialList = Lists.newArrayList();
		serialList.add(serialNo);
		updateBatchInvoiceDelStatus(serialList, entityName,rimUser);
	}

	/**
	 * Keys are aws type codes that are mapped to invoice types, and values hold comma-joined
	 * serial numbers. Unlike updateDataStatus there is no flag or config check, and rimUser is 0.
	 */
	public static void updateBatchDataStatus(Map<String, StringBuilder> verifyMap) {
		if (verifyMap == null) {
			return;
		}

		// 更新发票明细状态
		for (Entry<String, StringBuilder> entry : verifyMap.entrySet()) {
			String awsType = entry.getKey();
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
			StringBuilder serialBuilder = entry.getValue();
			// For example, "A1,A2" splits into two serial numbers.
			List<String> serialList = Arrays.asList(serialBuilder.toString().split(","));

			// 更新明细信息状态
			updateBatchInvoiceDelStatus(serialList, InputInvoiceTypeEnum.getEntity(invoiceType),0L);

			// 更新主单据
			updateBatchInvoiceDelStatus(serialList, "rim_invoice",0L);

			// 更新未查验单据
			updateBatchInvoiceDelStatus(serialList, "rim_invoice_uncheck",0L);
		}
	}


	/**
	 * @param serialList 发票流水号列表
	 * @param entity     单据标识
	 * @param rimUser
	 */
	private static void updateBatchInvoiceDelStatus(List<String> serialList, String entity,Long rimUser) {
		// 批量校验不进行校验拦截的数据，根据全量校验拦截结果设置回状态
		QFilter filter = new QFilter("serial_no", "in", serialList);
		// rim_invoice rows load in full by id because the restore below reads ext_info,
		// invoice_type, serial_no, invoice_info and org_id; other entities load only id and
		// delete.
		DynamicObject[] invoiceCollection;
		if ("rim_invoice".equals(entity)) {
			// 主单据先查id，再按id加载完整数据
			DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id",new QFilter[] { filter });
			// When no main row matches, nothing is loaded or saved.
			if (ObjectUtils.isEmpty(collection)) {
				return;
			}
			Object[] ids = collection.stream().map((s) -> s.get("id")).toArray();
			invoiceCollection = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
		} else {
			invoiceCollection = BusinessDataServiceHelper.load(entity, "id,delete", filter.toArray());
		}
		if (ObjectUtils.isEmpty(invoiceCollection)){
			return;
		}
		for (DynamicObject invoiceObj : invoiceCollection) {
			String delete = invoiceObj.getString("delete");
			// Rows whose delete is "3" are left unchanged; every other row ends with delete "1"
			// and is saved one at a time.
			if (!"3".equals(delete)) {
				if ("rim_invoice".equals(entity)) {
					// 若之前的原件状态为1，还原原件状态和收票人
					String extInfo = invoiceObj.getString("ext_info");
					try {
						JSONObject info = JSONObject.parseObject(extInfo + "");
						if ("1".equals(info.getString("prevOriginalState"))) {
							Long receiver = info.getLong("prevReceiver");
							invoiceObj.set("original_state", "1");
							invoiceObj.set("original_time", new Date());
							invoiceObj.set("receiver", receiver);
							// A failure while updating the detail entity's original_state is
							// ignored, so the main row update goes on.
							try {
								DynamicObject invoiceTypeObj = invoiceObj.getDynamicObject("invoice_type");
								Long invoiceType = invoiceTypeObj.getLong("id");
								if (InputInvoiceTypeEnum.isCheckOriginalFile(invoiceType)) {
									DynamicObject object = BusinessDataServiceHelper.loadSingle(InputInvoiceTypeEnum.getEntity(invoiceType), new QFilter[] {
											new QFilter("serial_no", QCP.equals, invoiceObj.getString("serial_no")) });
									object.set("original_state", "1");
									SaveServiceHelper.save(new DynamicObject[] { object });
								}
							} catch (Exception e) {
							}
							// 更新发票信息中的原件状态标记
							String invoiceInfo = invoiceObj.getString("invoice_info");
							if (StringUtils.isNotEmpty(invoiceInfo)) {
								// Every or_0 marker in invoice_info becomes or_1 to match the
								// restored original state.
								invoiceObj.set("invoice_info", invoiceInfo.replace("or_0", "or_1"));
							}

							// 更新原件文件状态
							DynamicObject fileObj = BusinessDataServiceHelper.loadSingle("rim_invoice_file",
									new QFilter[] { new QFilter("serial_no", QCP.in, invoiceObj.getString("serial_no")) });
							// The file row's original_state is set to "1" only when such a row
							// exists.
							if (fileObj != null) {
								fileObj.set("original_state", "1");
								SaveServiceHelper.save(new DynamicObject[] { fileObj });
							}
						}
						info.remove("prevOriginalState");
						info.remove("prevReceiver");
						invoiceObj.set("ext_info", info.toJSONString());
					} catch (Exception e) {
						// A failure while parsing or restoring is logged, and the row still gets
						// the user, org and delete updates.
						logger.info("合规性严格管控不入库还原数据出错：", e);
					}
					// 设置用户和组织
					InvoiceSaveService save = new InvoiceSaveService();
					// The user is the current request user and the org comes from the row's
					// org_id. rimUser is passed through, and the extension service then runs its
					// own step on the same object before the save.
					Long orgId = invoiceObj.getLong("org_id");
					String userId= RequestContext.get().getUserId();
					save.setUserAndOrg(userId, String.valueOf(orgId), rimUser, invoiceObj, true);
					InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
					ekService.afterSetUserAndOrg(invoiceObj);
				}
				invoiceObj.set("delete", "1");
				SaveServiceHelper.save(new DynamicObject[] { invoiceObj });
			}
		}
	}

}

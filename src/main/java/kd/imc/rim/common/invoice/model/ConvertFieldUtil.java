/*
 * Converts check-result JSON into typed entity objects chosen by internal invoice type.
 * convertCheckEntityByInvoiceType first replaces the items array inside the given data with
 * converted item entities, turned back into JSON, and then converts the whole object into an
 * invoice entity if one is registered for the type. The two static maps are filled once in the
 * static block and only read afterwards. convert fills each non-static declared field from the
 * first key that holds a non-null, non-empty value. setDisCountType marks discount lines in place.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.type.TollInvoice;
import kd.imc.rim.common.invoice.model.type.items.ElectricItems;
import kd.imc.rim.common.invoice.model.type.items.TollItems;

/**
 * 查验数据按发票类型转换为发票实体：字段取 @CheckConvert 中第一个有值的键，没有注解的字段取同名键
 */
public class ConvertFieldUtil {

    /** 内部发票类型 -> 发票实体 */
    private static final Map<Long, Class<?>> ENTITIES = new HashMap<>();
    /** 内部发票类型 -> 明细实体 */
    private static final Map<Long, Class<?>> ITEMS = new HashMap<>();

    static {
        // Only the toll type has an invoice entity, while toll and both electric types have item
        // entities, so electric invoices get converted items but the method still returns the JSON
        // data itself.
        ENTITIES.put(InputInvoiceTypeEnum.TOLL_INVOICE.getCode(), TollInvoice.class);
        ITEMS.put(InputInvoiceTypeEnum.TOLL_INVOICE.getCode(), TollItems.class);
        ITEMS.put(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), ElectricItems.class);
        ITEMS.put(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), ElectricItems.class);
    }

    /**
     * 明细按类型的明细实体转换；有发票实体的类型返回该实体，否则返回 JSON 数据本身
     */
    public static Object convertCheckEntityByInvoiceType(Long invoiceType, JSONObject data, String itemsKey) {
        Class<?> itemClass = ITEMS.get(invoiceType);
        JSONArray items = data.getJSONArray(itemsKey);
        if (itemClass != null && items != null) {
            JSONArray converted = new JSONArray(items.size());
            for (int i = 0; i < items.size(); i++) {
                // JSON.toJSON turns each typed item back into JSON, so the data stays a plain JSON
                // tree that the invoice-level convert below can read again.
                converted.add(JSON.toJSON(convert(itemClass, items.getJSONObject(i))));
            }
            // The caller's data object is changed in place, even for types whose data is then
            // returned unchanged.
            data.put(itemsKey, converted);
        }
        Class<?> entityClass = ENTITIES.get(invoiceType);
        return entityClass == null ? data : convert(entityClass, data);
    }

    private static <T> T convert(Class<T> type, JSONObject data) {
        try {
            // Class.newInstance needs an accessible no-argument constructor; a failure is wrapped
            // in IllegalStateException carrying the class name.
            T entity = type.newInstance();
            // getDeclaredFields returns only the class's own fields, so fields declared in a
            // superclass are never filled.
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                CheckConvert convert = field.getAnnotation(CheckConvert.class);
                // Example: keys {"a","b"} with data a="" and b="x" skips "a" as empty and sets the
                // field from "x"; if no key has a value, the field keeps its default.
                String[] keys = convert == null ? new String[]{field.getName()} : convert.keys();
                for (String key : keys) {
                    Object value = data.get(key);
                    if (value != null && !"".equals(value)) {
                        field.setAccessible(true);
                        // TypeUtils.cast adapts the raw JSON value to the field's generic type,
                        // for example the string "12.30" into a BigDecimal field.
                        field.set(entity, TypeUtils.cast(value, field.getGenericType(), ParserConfig.getGlobalInstance()));
                        break;
                    }
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName(), e);
        }
    }

    /**
     * 按发票正负（type：0 蓝票，1 红票）标明细的折扣行性质：金额方向与发票相反的为折扣行 "1"，其余为 "0"
     */
    public static void setDisCountType(JSONArray items, String type) {
        // Any type other than "1", including null, is treated as a blue invoice.
        boolean red = "1".equals(type);
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            BigDecimal amount = item.getBigDecimal("detailAmount");
            // Example: on a blue invoice a detailAmount of -10 is marked "1"; on a red invoice +10
            // is marked "1"; an amount of zero or a missing amount is always "0". items must not
            // be null.
            boolean discount = amount != null && (red ? amount.signum() > 0 : amount.signum() < 0);
            item.put("discountType", discount ? "1" : "0");
        }
    }
}

/*
 * Converts between platform DynamicObject entities and plain Java values: long ids, field maps and
 * field copies from JSON.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {

    /**
     * 取 long 值：基础资料取其 id，数字或数字串取其值；null、空或不是数字时为 0
     */
    public static Long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            // Base data is reduced to its id, which then follows the same number and text rules
            // below.
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Number) {
            // Other numbers are truncated, so 3.7 becomes 3.
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        try {
            // Text must be a plain integer: "12" gives 12, but "12.0" or "abc" give 0.
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 对象的字段转成可修改的 map，基础资料转成 id，分录不带；null 得空 map
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new HashMap<>(32);
        if (obj == null) {
            return map;
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObject) {
                // Referenced objects are stored as their id, so the map holds only simple values.
                value = getDynamicObjectLongValue(value);
            } else if (value instanceof DynamicObjectCollection) {
                // Entry collections are skipped, so the map covers header fields only.
                continue;
            }
            map.put(property.getName(), value);
        }
        return map;
    }

    /**
     * 用 json 中同名的值填充对象的字段，返回该对象
     */
    public static DynamicObject jsonToDynamicObject(JSONObject json, DynamicObject target) {
        if (json == null) {
            return target;
        }
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            // Only keys present in json are copied, and a present key with a null value sets the
            // field to null; target must not be null.
            if (json.containsKey(property.getName())) {
                target.set(property.getName(), json.get(property.getName()));
            }
        }
        return target;
    }
}

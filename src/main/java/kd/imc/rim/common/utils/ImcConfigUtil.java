/*
 * Reads the parameter configuration entity by type, returning either every key of one type at once
 * or a single key.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 读取参数配置 invsm_param_configuration（config_type, config_key, config_value）
 */
public class ImcConfigUtil {

    private static final String ENTITY = "invsm_param_configuration";

    /**
     * 某类配置的 key -> value，没有配置时为空 map
     */
    public static Map<String, String> getValue(String configType) {
        Map<String, String> map = new HashMap<>(8);
        QFilter filter = new QFilter("config_type", "=", configType);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "config_key,config_value", filter.toArray())) {
            // If several rows share a key, the row read last wins.
            map.put(row.getString("config_key"), row.getString("config_value"));
        }
        return map;
    }

    /**
     * 某类配置下一个 key 的值，没有时为 null
     */
    public static String getValue(String configType, String key) {
        QFilter filter = new QFilter("config_type", "=", configType).and("config_key", "=", key);
        // Only config_value is loaded; a missing row gives null, which RimConfigUtils treats as
        // unset.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "config_value", filter.toArray());
        return row == null ? null : row.getString("config_value");
    }
}

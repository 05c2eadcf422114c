/*
 * Reads entity metadata from the platform metadata cache.
 */
package kd.imc.rim.common.utils;

import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {

    /**
     * 实体的字段，逗号分隔，用作查询字段
     */
    public static String getFields(String entityName) {
        // Field order follows the metadata's field map.
        return String.join(",", EntityMetadataCache.getDataEntityType(entityName).getFields().keySet());
    }

    /**
     * 实体元数据是否存在
     */
    public static boolean exists(String entityName) {
        try {
            // Any exception during lookup, such as for an unknown entity, is reported as false.
            return EntityMetadataCache.getDataEntityType(entityName) != null;
        } catch (Exception e) {
            return false;
        }
    }
}

// Stand-in for the platform's business data service: whole objects of an entity, references as objects.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newObject(DataStore.ensureTable(entityName));
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return toArray(DataStore.select(type.getName(), null, new QFilter[]{new QFilter("id", "in", pks)}, "id", 0, 0, true));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return toArray(DataStore.select(entityName, selectFields, filters, null, 0, 0, true));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(DataStore.select(entityName, null, new QFilter[]{new QFilter("id", "=", pk)}, null, 0, 1, true));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(DataStore.select(entityName, null, filters, null, 0, 1, true));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters,
                                                           String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.select(entityName, selectFields, filters, orderBy, 0, 0, true)) {
            map.put(obj.get("id"), obj);
        }
        return map;
    }

    /**
     * selectFields is ignored and no cache is read, so every field comes fresh from the store; the
     * platform's version loads only the listed fields through its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    private static DynamicObject[] toArray(List<DynamicObject> rows) {
        return rows.toArray(new DynamicObject[0]);
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}

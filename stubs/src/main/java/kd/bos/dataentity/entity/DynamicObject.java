// Stand-in for the platform's data row: values by field name, typed by its entity's metadata (or untyped for a query row).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.impl.DataStore;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * @param type the entity, or null for a row of a query whose keys are its select list
     */
    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    /**
     * The entity of this object (null for a query row); used by the stand-in's store.
     */
    public MainEntityType getType() {
        return type;
    }

    /**
     * The raw values by field name; used by the stand-in's store.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * The properties this object holds: its entity's fields and entries, or the select list of a query row.
     */
    public DynamicObjectType getDataEntityType() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        for (String name : values.keySet()) {
            FieldProp prop = type == null ? null : type.getField(name);
            properties.add(prop != null ? prop : new FieldProp(name, "text", null, null));
        }
        return new DynamicObjectType(properties);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        // <ref>_id reads the id of a reference field
        if (name.endsWith("_id")) {
            String ref = name.substring(0, name.length() - 3);
            if (values.containsKey(ref)) {
                return DataStore.idOf(values.get(ref));
            }
        }
        if (type != null && type.getFields().containsKey(name)) {
            return null;
        }
        throw new IllegalArgumentException("no field " + name + " in "
                + (type == null ? "query row " + values.keySet() : type.getName()));
    }

    public void set(String name, Object value) {
        if (type != null && !type.getFields().containsKey(name) && !type.getEntries().containsKey(name)) {
            throw new IllegalArgumentException("no field " + name + " in " + type.getName());
        }
        values.put(name, value);
    }

    /**
     * A missing value gives "" on an object of an entity and null on a query row (an unmatched join).
     */
    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return type == null ? null : "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).get("id"));
        }
        if (value instanceof Map || value instanceof Iterable) {
            return JSON.toJSONString(value);
        }
        return value.toString();
    }

    public long getLong(String name) {
        Long value = DataStore.idOf(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Integer value = TypeUtils.castToInt(emptyToNull(get(name)));
        return value == null ? 0 : value;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = TypeUtils.castToBigDecimal(emptyToNull(get(name)));
        return value == null ? BigDecimal.ZERO : value;
    }

    public Date getDate(String name) {
        return TypeUtils.castToDate(emptyToNull(get(name)));
    }

    /**
     * The referenced row of a reference field: the loaded object, or the row the stored id names
     * (an object holding just that id when the row or its entity is not known).
     */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Long id = DataStore.idOf(value);
        if (id == null || id == 0L) {
            return null;
        }
        FieldProp prop = type == null ? null : type.getField(name);
        return DataStore.refObject(prop == null ? null : prop.getRefEntity(), id);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private static Object emptyToNull(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get("id");
        }
        return value instanceof String && ((String) value).trim().isEmpty() ? null : value;
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + values;
    }
}

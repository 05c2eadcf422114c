// Stand-in for the platform's entity metadata: fields and entries of one entity, read from metadata/<entity>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;

public class MainEntityType {

    private final String name;
    private final String tableName;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
    private final Map<String, MainEntityType> entries = new LinkedHashMap<>();

    MainEntityType(String name, String tableName, JSONObject meta) {
        this.name = name;
        this.tableName = tableName;
        fields.put("id", new FieldProp("id", "long", null, null));
        JSONObject fieldJson = meta.getJSONObject("fields");
        if (fieldJson != null) {
            for (Map.Entry<String, Object> entry : fieldJson.entrySet()) {
                fields.put(entry.getKey(), toProp(entry.getKey(), entry.getValue()));
            }
        }
        JSONObject entryJson = meta.getJSONObject("entries");
        if (entryJson != null) {
            for (String entry : entryJson.keySet()) {
                entries.put(entry, new MainEntityType(entry, tableName + "_" + entry, entryJson.getJSONObject(entry)));
            }
        }
    }

    private static IDataEntityProperty toProp(String field, Object def) {
        if (def instanceof JSONObject) {
            JSONObject json = (JSONObject) def;
            String type = json.getString("type");
            if ("combo".equals(type)) {
                Map<String, String> items = new LinkedHashMap<>();
                JSONObject itemJson = json.getJSONObject("items");
                if (itemJson != null) {
                    itemJson.forEach((k, v) -> items.put(k, String.valueOf(v)));
                }
                return new ComboProp(field, json.getString("name"), items);
            }
            return newProp(field, type, json.getString("name"));
        }
        return newProp(field, String.valueOf(def), null);
    }

    private static FieldProp newProp(String field, String def, String displayName) {
        String[] parts = def.trim().split("\\s+");
        return new FieldProp(field, parts[0], parts.length > 1 ? parts[1] : null, displayName);
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    /**
     * The table of the entity, t_&lt;entity&gt;, or t_&lt;entity&gt;_&lt;entry&gt; for an entry.
     */
    public String getTableName() {
        return tableName;
    }

    public Map<String, MainEntityType> getEntries() {
        return entries;
    }

    public FieldProp getField(String field) {
        return (FieldProp) fields.get(field);
    }
}

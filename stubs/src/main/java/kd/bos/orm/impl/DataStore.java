// Stand-in for the platform's data layer: one in-memory H2 database per JVM; each entity is a table t_<entity>
// (key fid, a column f<field> per field) made from its metadata at first use, each entry a table t_<entity>_<entry>.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final String URL = "jdbc:h2:mem:rim;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    private static final Set<String> TABLES = ConcurrentHashMap.newKeySet();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    /** The connection of the thread's transaction, or a new auto-commit one the caller closes. */
    public static Connection getConnection() throws SQLException {
        Connection tx = TX.current();
        return tx != null ? unclosable(tx) : DriverManager.getConnection(URL);
    }

    public static Connection newConnection() throws SQLException {
        return DriverManager.getConnection(URL);
    }

    private static Connection unclosable(Connection conn) {
        return (Connection) java.lang.reflect.Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class}, (proxy, method, args) ->
                        "close".equals(method.getName()) ? null : method.invoke(conn, args));
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Makes the tables of an entity and its entries when they do not exist yet. */
    public static MainEntityType ensureTable(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (!TABLES.contains(type.getTableName())) {
            synchronized (TABLES) {
                if (!TABLES.contains(type.getTableName())) {
                    try (Connection conn = newConnection(); Statement st = conn.createStatement()) {
                        st.execute(ddl(type, false));
                        for (MainEntityType entry : type.getEntries().values()) {
                            st.execute(ddl(entry, true));
                        }
                    } catch (SQLException e) {
                        throw new IllegalStateException(e);
                    }
                    TABLES.add(type.getTableName());
                }
            }
        }
        return type;
    }

    private static String ddl(MainEntityType type, boolean entry) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getTableName()).append(" (");
        for (IDataEntityProperty p : type.getFields().values()) {
            sql.append('f').append(p.getName()).append(' ').append(sqlType((FieldProp) p));
            sql.append("id".equals(p.getName()) ? " PRIMARY KEY, " : ", ");
        }
        if (entry) {
            sql.append("fparentid BIGINT, fseq INT, ");
        }
        return sql.substring(0, sql.length() - 2) + ")";
    }

    private static String sqlType(FieldProp p) {
        switch (p.getType()) {
            case "long":
            case "ref":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "NUMERIC(38,10)";
            case "datetime":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            default:
                return "VARCHAR";
        }
    }

    /** A new object with the defaults of its fields and empty entries. */
    public static DynamicObject newObject(MainEntityType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getFields().values()) {
            obj.getValues().put(p.getName(), defaultValue((FieldProp) p));
        }
        for (String entry : type.getEntries().keySet()) {
            obj.getValues().put(entry, new DynamicObjectCollection());
        }
        return obj;
    }

    private static Object defaultValue(FieldProp p) {
        switch (p.getType()) {
            case "long":
            case "ref":
                return "id".equals(p.getName()) ? null : 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "datetime":
                return null;
            case "boolean":
                return Boolean.FALSE;
            default:
                return "id".equals(p.getName()) ? null : "";
        }
    }

    /** The id a value stands for: the id of an object, a number, or a numeric text. */
    public static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        return TypeUtils.castToLong(value);
    }

    /** The referenced row, or an object holding just the id when the row or its entity is not known. */
    public static DynamicObject refObject(String entityName, Long id) {
        if (entityName != null) {
            List<DynamicObject> rows = select(entityName, null, new QFilter[]{new QFilter("id", "=", id)}, null, 0, 1, true);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
        }
        DynamicObject ref = new DynamicObject(null);
        ref.getValues().put("id", id);
        return ref;
    }

    // ---------------------------------------------------------------- save and delete

    public static DynamicObject[] save(DynamicObject[] objects) {
        try (Connection conn = getConnection()) {
            for (DynamicObject obj : objects) {
                if (obj.getType() == null) {
                    throw new IllegalArgumentException("a query row cannot be saved: " + obj);
                }
                ensureTable(rootName(obj.getType()));
                saveRow(conn, obj, obj.getType(), null, 0);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return objects;
    }

    private static String rootName(MainEntityType type) {
        return type.getTableName().substring(2);
    }

    private static void saveRow(Connection conn, DynamicObject obj, MainEntityType type, Object parentId, int seq)
            throws SQLException {
        FieldProp idProp = type.getField("id");
        Object id = obj.getValues().get("id");
        boolean longId = "long".equals(idProp.getType());
        if (id == null || "".equals(id) || longId && Long.valueOf(0L).equals(idOf(id))) {
            long newId = nextId();
            id = longId ? (Object) newId : String.valueOf(newId);
            obj.getValues().put("id", id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (IDataEntityProperty p : type.getFields().values()) {
            columns.add("f" + p.getName());
            params.add(toDb((FieldProp) p, obj.getValues().get(p.getName())));
        }
        if (parentId != null) {
            columns.add("fparentid");
            params.add(parentId);
            columns.add("fseq");
            params.add(seq);
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        execute(conn, "MERGE INTO " + type.getTableName() + " (" + String.join(",", columns) + ") KEY (fid) VALUES ("
                + marks + ")", params);
        for (Map.Entry<String, MainEntityType> entry : type.getEntries().entrySet()) {
            Object rows = obj.getValues().get(entry.getKey());
            if (rows instanceof DynamicObjectCollection) {
                List<Object> parent = new ArrayList<>();
                parent.add(toDb(idProp, id));
                execute(conn, "DELETE FROM " + entry.getValue().getTableName() + " WHERE fparentid = ?", parent);
                int i = 0;
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    saveRow(conn, row, entry.getValue(), parent.get(0), i++);
                }
            }
        }
    }

    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = ensureTable(entityName);
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, params);
        try (Connection conn = getConnection()) {
            for (MainEntityType entry : type.getEntries().values()) {
                execute(conn, "DELETE FROM " + entry.getTableName() + " WHERE fparentid IN (SELECT t0.fid FROM "
                        + type.getTableName() + " t0" + where + ")", params);
            }
            return execute(conn, "DELETE FROM " + type.getTableName() + " t0" + where, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int execute(Connection conn, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }

    /** Converts a value to what the field's column holds. */
    static Object toDb(FieldProp p, Object value) {
        if (value == null) {
            return null;
        }
        switch (p.getType()) {
            case "long":
            case "ref":
                return idOf(value);
            case "int":
                return TypeUtils.castToInt(value instanceof String && ((String) value).isEmpty() ? null : value);
            case "decimal":
                return TypeUtils.castToBigDecimal(value instanceof String && ((String) value).isEmpty() ? null : value);
            case "datetime":
                Date date = TypeUtils.castToDate(value instanceof String && ((String) value).isEmpty() ? null : value);
                return date == null ? null : new Timestamp(date.getTime());
            case "boolean":
                return value instanceof String ? "1".equals(value) || "true".equalsIgnoreCase((String) value)
                        : TypeUtils.castToBoolean(value);
            default:
                if (value instanceof DynamicObject) {
                    return String.valueOf(((DynamicObject) value).get("id"));
                }
                if (value instanceof Map || value instanceof Collection) {
                    return JSON.toJSONString(value);
                }
                return value.toString();
        }
    }

    private static Object fromDb(FieldProp p, ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        if (value == null) {
            return null;
        }
        switch (p == null ? "" : p.getType()) {
            case "decimal":
                BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
                return d.scale() < 2 ? d.setScale(2) : d;
            case "datetime":
                return new Date(((Timestamp) value).getTime());
            default:
                return value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
        }
    }

    // ---------------------------------------------------------------- queries

    /**
     * Reads rows of an entity. With {@code asObjects} the rows are whole objects of the entity, with their
     * entries and their references as objects (the select list is not needed); otherwise each row holds the
     * select list's fields under their names or aliases, references as raw ids.
     *
     * @param limit at most this many rows, or all when it is 0 or less
     */
    public static List<DynamicObject> select(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                             int offset, int limit, boolean asObjects) {
        MainEntityType type = ensureTable(entityName);
        Map<String, String> joins = new LinkedHashMap<>();
        List<String> keys = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        List<FieldProp> props = new ArrayList<>();
        if (asObjects) {
            for (IDataEntityProperty p : type.getFields().values()) {
                keys.add(p.getName());
                columns.add("t0.f" + p.getName());
                props.add((FieldProp) p);
            }
        } else {
            for (String item : selectFields.split(",")) {
                String[] parts = item.trim().split("(?i)\\s+as\\s+");
                Object[] column = column(type, parts[0].trim(), joins);
                keys.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
                columns.add((String) column[0]);
                props.add((FieldProp) column[1]);
            }
        }
        List<String> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.trim().split(",")) {
                String[] parts = item.trim().split("\\s+");
                orders.add(column(type, parts[0], joins)[0] + (parts.length > 1 ? " " + parts[1] : ""));
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(",", columns)).append(" FROM ")
                .append(type.getTableName()).append(" t0");
        joins.forEach((path, join) -> sql.append(join));
        sql.append(where(type, filters, params));
        if (!orders.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(",", orders));
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        if (offset > 0) {
            sql.append(" OFFSET ").append(offset);
        }
        List<DynamicObject> rows = new ArrayList<>();
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(asObjects ? type : null);
                    for (int i = 0; i < keys.size(); i++) {
                        row.getValues().put(keys.get(i), fromDb(props.get(i), rs, i + 1));
                    }
                    rows.add(row);
                }
            }
            if (asObjects) {
                for (DynamicObject row : rows) {
                    completeObject(conn, type, row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql + " " + params, e);
        }
        return rows;
    }

    private static void completeObject(Connection conn, MainEntityType type, DynamicObject row) throws SQLException {
        for (IDataEntityProperty p : type.getFields().values()) {
            FieldProp prop = (FieldProp) p;
            if ("ref".equals(prop.getType())) {
                Long id = idOf(row.getValues().get(prop.getName()));
                row.getValues().put(prop.getName(), id == null || id == 0L ? null : refObject(prop.getRefEntity(), id));
            }
        }
        for (Map.Entry<String, MainEntityType> entry : type.getEntries().entrySet()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            MainEntityType entryType = entry.getValue();
            List<String> names = new ArrayList<>(entryType.getFields().keySet());
            StringBuilder sql = new StringBuilder("SELECT ");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i == 0 ? "f" : ",f").append(names.get(i));
            }
            sql.append(" FROM ").append(entryType.getTableName()).append(" WHERE fparentid = ? ORDER BY fseq");
            try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                ps.setObject(1, toDb(type.getField("id"), row.getValues().get("id")));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject entryRow = new DynamicObject(entryType);
                        for (int i = 0; i < names.size(); i++) {
                            entryRow.getValues().put(names.get(i), fromDb(entryType.getField(names.get(i)), rs, i + 1));
                        }
                        rows.add(entryRow);
                    }
                }
            }
            row.getValues().put(entry.getKey(), rows);
        }
    }

    /**
     * The column of a property path (id, a field, &lt;ref&gt;_id, or ref.field through a join) and its field.
     */
    private static Object[] column(MainEntityType type, String path, Map<String, String> joins) {
        String[] parts = path.split("\\.");
        String alias = "t0";
        MainEntityType current = type;
        String joinPath = "";
        for (int i = 0; i < parts.length - 1; i++) {
            FieldProp ref = field(current, parts[i]);
            if (!"ref".equals(ref.getType()) || ref.getRefEntity() == null) {
                throw new IllegalArgumentException(path + ": " + parts[i] + " is not a reference with an entity");
            }
            MainEntityType refType = ensureTable(ref.getRefEntity());
            joinPath += "." + parts[i];
            if (!joins.containsKey(joinPath)) {
                String joinAlias = "j" + (joins.size() + 1);
                joins.put(joinPath, " LEFT JOIN " + refType.getTableName() + " " + joinAlias + " ON " + joinAlias
                        + ".fid = " + alias + ".f" + ref.getName());
            }
            alias = "j" + (new ArrayList<>(joins.keySet()).indexOf(joinPath) + 1);
            current = refType;
        }
        FieldProp prop = field(current, parts[parts.length - 1]);
        return new Object[]{alias + ".f" + prop.getName(), prop};
    }

    private static FieldProp field(MainEntityType type, String name) {
        FieldProp prop = type.getField(name);
        if (prop == null && name.endsWith("_id")) {
            FieldProp ref = type.getField(name.substring(0, name.length() - 3));
            if (ref != null && "ref".equals(ref.getType())) {
                prop = ref;
            }
        }
        if (prop == null) {
            throw new IllegalArgumentException("no field " + name + " in " + type.getName());
        }
        return prop;
    }

    private static String where(MainEntityType type, QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter == null) {
                    continue;
                }
                for (QFilter.Condition c : filter.getConditions()) {
                    conditions.add(condition(type, "t0", c.getProperty(), c.getCp(), c.getValue(), params));
                }
            }
        }
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    private static String condition(MainEntityType type, String alias, String property, String cp, Object value,
                                    List<Object> params) {
        int dot = property.indexOf('.');
        if (dot > 0) {
            String head = property.substring(0, dot);
            String rest = property.substring(dot + 1);
            MainEntityType entry = type.getEntries().get(head);
            if (entry != null) {
                return alias + ".fid IN (SELECT e.fparentid FROM " + entry.getTableName() + " e WHERE "
                        + condition(entry, "e", rest, cp, value, params) + ")";
            }
            FieldProp ref = field(type, head);
            MainEntityType refType = ensureTable(ref.getRefEntity());
            String sub = "s" + params.size();
            return alias + ".f" + ref.getName() + " IN (SELECT " + sub + ".fid FROM " + refType.getTableName() + " "
                    + sub + " WHERE " + condition(refType, sub, rest, cp, value, params) + ")";
        }
        FieldProp prop = field(type, property);
        String column = alias + ".f" + prop.getName();
        String op = cp.trim().toLowerCase();
        if ("in".equals(op) || "not in".equals(op)) {
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                    values.add(java.lang.reflect.Array.get(value, i));
                }
            } else {
                values.add(value);
            }
            if (values.isEmpty()) {
                return "in".equals(op) ? "1=0" : "1=1";
            }
            StringBuilder marks = new StringBuilder();
            for (Object v : values) {
                marks.append(marks.length() == 0 ? "?" : ",?");
                params.add(toDb(prop, v));
            }
            return column + ("in".equals(op) ? " IN (" : " NOT IN (") + marks + ")";
        }
        if (value == null) {
            return column + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
        }
        if (!"=".equals(op) && !"!=".equals(op) && !"<>".equals(op) && !">".equals(op) && !">=".equals(op)
                && !"<".equals(op) && !"<=".equals(op)) {
            throw new IllegalArgumentException("operator " + cp + " is not supported");
        }
        params.add(toDb(prop, value));
        return column + " " + ("!=".equals(op) ? "<>" : op) + " ?";
    }
}

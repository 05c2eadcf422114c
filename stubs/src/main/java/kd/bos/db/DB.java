// Stand-in for the platform's raw SQL access: runs a query with its parameters on the in-memory store, in the
// thread's transaction when there is one; the entity tables the SQL names (t_<entity>) are made first.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.DataStore;

public class DB {

    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|join)\\s+t_(\\w+)");

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        Matcher matcher = TABLE.matcher(sql);
        while (matcher.find()) {
            try {
                DataStore.ensureTable(matcher.group(1));
            } catch (IllegalArgumentException noEntity) {
                // an entry or foreign table: left to the SQL
            }
        }
        try (Connection conn = DataStore.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                Object param = params[i];
                ps.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}

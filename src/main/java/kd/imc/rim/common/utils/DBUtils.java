package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.DataStore;

public class DBUtils {

    private static final Log LOGGER = LogFactory.getLog(DBUtils.class);
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|join)\\s+t_(\\w+)");

    /**
     * 执行查询 SQL，参数按顺序绑定；每行一个 JSONObject，key 为列名（大写）
     */
    public static JSONArray queryJSONArray(String sql, Object[] params) {
        // 内存库的表在实体首次使用时建立
        Matcher matcher = TABLE.matcher(sql);
        while (matcher.find()) {
            if (MetadataUtil.exists(matcher.group(1))) {
                DataStore.ensureTable(matcher.group(1));
            }
        }
        JSONArray array = new JSONArray();
        try (Connection conn = DataStore.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                Object param = params[i];
                ps.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    array.add(row);
                }
            }
        } catch (SQLException e) {
            LOGGER.error("queryJSONArray error: " + sql, e);
            throw new KDBizException(e.getMessage());
        }
        return array;
    }
}

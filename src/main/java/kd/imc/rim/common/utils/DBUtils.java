/*
 * Runs a parameterised SQL query through DB.query and turns the result set into a JSON array of
 * row objects.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSetMetaData;

import kd.bos.db.DB;

public class DBUtils {

    /**
     * 执行查询 SQL，参数按顺序绑定；每行一个 JSONObject，key 为列名（大写）
     */
    public static JSONArray queryJSONArray(String sql, Object[] params) {
        return DB.query(sql, params, rs -> {
            JSONArray array = new JSONArray();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Keys come from getColumnLabel, so SQL aliases are used, and two columns with
                    // the same label keep only the later value; JDBC columns are numbered from 1.
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                // No rows give an empty array, never null.
                array.add(row);
            }
            return array;
        });
    }
}

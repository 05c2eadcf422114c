/*
 * Helper for slicing a JSONArray.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;

public class ListUtils {

    /**
     * 截取 [from, to) 的一段，返回新数组
     */
    public static JSONArray subJSONArray(JSONArray src, int from, int to) {
        // The copy is detached from src, so later changes to src do not show in it; indexes
        // outside 0..size throw.
        return new JSONArray(new ArrayList<>(src.subList(from, to)));
    }
}

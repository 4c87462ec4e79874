/*
 * Stand-in for the host app's JSON helper: fastjson, null when the text does not parse.
 */
package com.jalnelix.android.wdb.business.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

public class FastJsonUtil {
    public static <T> T fromJson(String text, Class<T> type) {
        try {
            return JSON.parseObject(text, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T fromJson(String text, TypeReference<T> type) {
        try {
            return JSON.parseObject(text, type);
        } catch (Exception e) {
            return null;
        }
    }
}

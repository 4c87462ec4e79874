/*
 * Maps JSON text onto the given class with the converter held by ThorManager's adaptee manager,
 * swallowing any exception from the lookup or the conversion.
 */
package com.jalnelix.android.wdb.push;

import com.jalnelix.android.lib.protocol.thor.ThorManager;

public class ThorJsonParser {
    public static <T> T parseObject(String text, Class<T> classOfT) {
        try {
            return ThorManager.getInstance().getAdapteeManager().getJsonConverter()
                .parseToObject(classOfT, text);
        } catch (Exception e) {
            // 解析失败时返回 null
        }
        return null;
    }
}

/*
 * Stand-in for the maker's gateway client (Thor): its JSON converter, fastjson.
 */
package com.jalnelix.android.lib.protocol.thor;

import com.alibaba.fastjson.JSON;

public class ThorJsonConverter {
    public <T> T parseToObject(Class<T> clazz, String text) {
        return JSON.parseObject(text, clazz);
    }
}

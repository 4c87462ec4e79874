/*
 * Stand-in for the maker's gateway client (Thor): the answer's result is parsed into T, the
 * callback's type argument.
 */
package com.jalnelix.android.lib.protocol.thor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ThorCallback<T> {
    public abstract void onSuccess(ThorStatus status, T result);

    public abstract void onFailure(ThorException e);

    Type resultType() {
        Type type = getClass().getGenericSuperclass();
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
    }
}

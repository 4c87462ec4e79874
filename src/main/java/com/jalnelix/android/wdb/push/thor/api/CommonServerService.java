/*
 * Declares the Thor remote calls used by the push code. Each method's @ThorApi annotation binds it
 * to a server API name, scope and version. Results arrive through the ThorCallback.
 */
package com.jalnelix.android.wdb.push.thor.api;

import com.jalnelix.android.lib.protocol.thor.ThorApi;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.wdb.push.thor.api.model.PushTagResult;
import com.jalnelix.android.wdb.push.thor.api.model.PushTokenResult;

import java.util.Map;

public interface CommonServerService {
    @ThorApi(name = "push.gettag", scope = "commonserver", version = "1.0")
    public void getPushTag(ThorCallback<PushTagResult> callback);

    /**
     * Takes a free-form parameter map and uses the gmspush scope, unlike getPushTag.
     */
    @ThorApi(name = "push.uploadToken", scope = "gmspush", version = "1.0")
    void reportToken(Map<String, Object> params, ThorCallback<PushTokenResult> callback);
}

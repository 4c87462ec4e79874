/*
 * Fetches the push tag from the server and hands it to the push library's callback. obtainPushTag
 * looks up CommonServerService from the ThorManager singleton and calls getPushTag. The anonymous
 * ThorCallback then relays success or failure to the callback it was given. The constructor
 * ignores its context and no state is kept between calls.
 */
package com.jalnelix.android.wdb.push;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fenvolin.lib.push.IObtainPushTagCallback;
import com.fenvolin.lib.push.IObtainPushTagDelegate;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.android.wdb.push.thor.api.CommonServerService;
import com.jalnelix.android.wdb.push.thor.api.model.PushTagResult;

@Deprecated
public class JalnelixObtainPushTagDelegate implements IObtainPushTagDelegate {


    public JalnelixObtainPushTagDelegate(Context context) {
    }

    @Override
    public void obtainPushTag(final IObtainPushTagCallback obtainPushTagCallback) {
        CommonServerService commonServerService = ThorManager.getInstance().getService(CommonServerService.class);
        commonServerService.getPushTag(new ThorCallback<PushTagResult>() {
            @Override
            public void onSuccess(@NonNull ThorStatus status, @Nullable PushTagResult pushTagResult) {
                // A successful response with no body is still reported as a success, with a null
                // tag, rather than as a failure.
                obtainPushTagCallback.onObtainTagSuccess(pushTagResult == null ? null : pushTagResult.getPushTag());
            }

            public void onFailure(@NonNull ThorException thorException) {
                // The failure reason passed on is the exception's toString text.
                obtainPushTagCallback.onObtainTagFail(thorException.toString());
            }
        });
    }
}

/*
 * Connects the Getui SDK to the shared IPushChannel contract. open must run first: it starts the
 * SDK with its push service and registers the intent service that delivers messages. setTags turns
 * plain strings into SDK Tag objects in one batch, and close stops the SDK service. Deleting and
 * reading tags back are not passed to the SDK. The channel reports the payload notify type.
 */
package com.fenvolin.lib.gtpush;

import android.content.Context;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.fenvolin.lib.push.IPushChannel;
import com.fenvolin.lib.push.PushConstants;

import java.util.ArrayList;
import java.util.List;

public class GetuiPushChannel implements IPushChannel {
    @Override
    public void open(Context applicationContext) {
        // Both SDK calls get the application context, so an Activity passed in is not held by the
        // singleton PushManager.
        PushManager.getInstance().initialize(applicationContext.getApplicationContext(),GTPushService.class);
        PushManager.getInstance().registerPushIntentService(applicationContext.getApplicationContext(),GeTuiIntentService.class);
    }

    @Override
    public void setTags(Context applicationContext, List<String> tagList) {
        // A null or empty list returns before any SDK call, so setTags never sends an empty tag
        // array.
        if(tagList == null || tagList.size() == 0) return;
        Tag[] tags = new Tag[tagList.size()];
        for(int i=0;i<tagList.size();i++){
            Tag t = new Tag();
            t.setName(tagList.get(i));
            tags[i] = t;
        }
        // The serial number is the current time in milliseconds, so calls made in different
        // milliseconds get different serial numbers.
        PushManager.getInstance().setTag(applicationContext,tags,"" + System.currentTimeMillis());
    }

    @Override
    public void deleteTags(Context applicationContext, List<String> tagList) {
        //TODO not support
    }

    @Override
    public List<String> getRegisterTags(Context applicationContext) {
        //TODO not support
        return new ArrayList<String>();
    }

    @Override
    public void close(Context applicationContext) {
        PushManager.getInstance().stopService(applicationContext);
    }

    @Override
    public PushConstants.PushType getPushType() {
        return PushConstants.PushType.GETUI;
    }

    @Override
    public NotifyType getNotifyType() {
        // Payload type marks that this channel delivers data messages rather than notifications
        // shown by the system.
        return NotifyType.TYPE_PAYLOAD;
    }
}

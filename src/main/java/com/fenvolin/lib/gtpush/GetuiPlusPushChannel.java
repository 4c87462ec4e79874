/*
 * A channel for the enhanced Getui push type whose open, close and tag calls do nothing. It
 * reports the GETUI_PLUS type and the notification notify type, and returns null for registered
 * tags, which the tag merge in TagHelper skips.
 */
package com.fenvolin.lib.gtpush;

import android.content.Context;

import com.fenvolin.lib.push.IPushChannel;
import com.fenvolin.lib.push.PushConstants;

import java.util.List;

/**
 * 个推加强版push渠道
 */

public class GetuiPlusPushChannel implements IPushChannel {
    @Override
    public void open(Context applicationContext) {

    }

    @Override
    public void setTags(Context applicationContext, List<String> tagList) {

    }

    @Override
    public void deleteTags(Context applicationContext, List<String> tagList) {

    }

    @Override
    public List<String> getRegisterTags(Context applicationContext) {
        return null;
    }

    @Override
    public void close(Context applicationContext) {

    }

    @Override
    public PushConstants.PushType getPushType() {
        return PushConstants.PushType.GETUI_PLUS;
    }

    @Override
    public NotifyType getNotifyType() {
        return NotifyType.TYPE_NOTIFICATION;
    }
}

/*
 * Serializable holder for a list of push tag strings, read and written only through its getter and
 * setter.
 */
package com.jalnelix.android.wdb.push.thor.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * 返回的推送标签
 */


public class PushTagResult implements Serializable {
    List<String> pushTag;

    public List<String> getPushTag() {
        return pushTag;
    }

    public void setPushTag(List<String> pushTag) {
        this.pushTag = pushTag;
    }
}

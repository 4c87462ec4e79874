/*
 * Rich-notification block of PushData; url becomes the large icon.
 */
package com.jalnelix.android.wdb.push;

import java.io.Serializable;

class RichData implements Serializable {
    private static final long serialVersionUID = 2237756619000418525L;
    public String url;
    public String description;
}

/*
 * Implements IObtainPushTagDelegate and keeps the context passed to its constructor; the whole
 * class is marked deprecated.
 */
package com.fenvolin.lib.push;

import android.content.Context;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

@Deprecated
public class WDObtainPushTagDelegate implements IObtainPushTagDelegate {

    private static Logger logger = LoggerFactory.getLogger("push");
    private Context mContext;

    public WDObtainPushTagDelegate(Context context) {
        mContext = context;

    }

    @Override
    public void obtainPushTag(IObtainPushTagCallback callback) {

    }


}

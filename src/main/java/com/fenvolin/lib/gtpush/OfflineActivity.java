/*
 * Reads a "payload" string extra from the launching intent and, when it is non-empty, reports it
 * to PushHelper as a GETUI_PLUS push in three steps (arrival, received data, then click) before
 * finishing at once. The lifecycle, theme and start-for-result hooks also forward to a
 * per-activity PluginPresenter, whose createContext result becomes the base context. Touch events
 * go first to a SwipeWindowHelper, which calls superEventDispatch to reach the normal Activity
 * dispatch.
 */
package com.fenvolin.lib.gtpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.lib.push.PushConstants;
import com.fenvolin.lib.push.PushHelper;
import com.jalnelix.swipeback.ISwipeBack;
import com.jalnelix.swipeback.util.SwipeWindowHelper;
import com.qualator.framework.bundle.PluginPresenter;

/**
 * Activity for getui+ offline message.
 */
public class OfflineActivity extends Activity implements ISwipeBack {


    private static final Logger logger = LoggerFactory.getLogger("Getui");
    /**
     * Built at field initialisation, so it already exists when attachBaseContext runs, which
     * happens before onCreate.
     */
    PluginPresenter pluginPresenter = new PluginPresenter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is told about creation before the framework's own onCreate runs.
        pluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        logger.d("onReceiveMessageData -> " + "Offline");
        Intent intent = getIntent();

        {//handle payload
            String payload = intent.getStringExtra("payload");
            // isEmpty treats both a missing extra (null) and "" as no payload, so neither reaches
            // PushHelper.
            if (TextUtils.isEmpty(payload)) {
                logger.d("onReceiveMessageData -> " + "  null ");
            } else {
                logger.d("onReceiveMessageData -> " + payload);
                // The application context is passed rather than this activity, which is about to
                // finish.
                PushHelper.onPushMessageArrived(getApplicationContext(), PushConstants.PushType.GETUI_PLUS, payload,true);
                PushHelper.onReceivePushData(getApplicationContext(), PushConstants.PushType.GETUI_PLUS, payload, true);
                PushHelper.onPushMessageClicked(getApplicationContext(), PushConstants.PushType.GETUI_PLUS, payload);
            }
        }

        // finish() only schedules the close, so onCreate carries on and the swipe helper below is
        // still created before onDestroy calls destroy on it.
        finish();//finish the activity
        swipeWindowHelper = new SwipeWindowHelper(this, this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(pluginPresenter.createContext(newBase));
    }

    private SwipeWindowHelper swipeWindowHelper;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the helper returns true the event is consumed and normal dispatch is skipped;
        // otherwise it falls through to Activity.
        return swipeWindowHelper.processTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean supportSlideBack() {
        return true;
    }

    @Override
    public void superEventDispatch(MotionEvent event) {
        // Gives the helper a path to Activity's dispatch that bypasses the override above, which
        // would hand the event straight back to the helper.
        super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in reverse of creation, so the presenter, which was notified first in
        // onCreate, is notified last here.
        swipeWindowHelper.destroy();
        super.onDestroy();
        pluginPresenter.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pluginPresenter.onPause();
    }

    @Override
    public void setTheme(int resid) {
        int id = pluginPresenter.getTheme(resid);
        // A presenter result of 0 means no replacement: if getTheme returns 0 for resid R, R is
        // applied, and any nonzero id is applied instead of R.
        super.setTheme(id == 0 ? resid : id);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The presenter sees only the intent, before it is started; requestCode and options go
        // just to the framework.
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}

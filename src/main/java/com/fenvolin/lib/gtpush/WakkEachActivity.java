/*
 * Passes its creation to the Getui SDK's GTServiceManager, and otherwise forwards lifecycle, theme
 * and start-for-result hooks to a PluginPresenter and routes touches through a SwipeWindowHelper
 * in the same way as OfflineActivity. Unlike OfflineActivity, it does not finish itself in
 * onCreate.
 */
package com.fenvolin.lib.gtpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.igexin.sdk.GTServiceManager;
import com.jalnelix.swipeback.ISwipeBack;
import com.jalnelix.swipeback.util.SwipeWindowHelper;
import com.qualator.framework.bundle.PluginPresenter;

public class WakkEachActivity extends Activity implements ISwipeBack {

    PluginPresenter pluginPresenter = new PluginPresenter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity passed to the SDK has completed the
        // framework's creation step.
        GTServiceManager.getInstance().onActivityCreate(this);
        swipeWindowHelper = new SwipeWindowHelper(this, this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The presenter's context replaces the one the system supplies, so resource and theme
        // lookups go through it from the start.
        super.attachBaseContext(pluginPresenter.createContext(newBase));
    }

    private SwipeWindowHelper swipeWindowHelper;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A true result from the helper consumes the event; false lets Activity dispatch it
        // normally.
        return swipeWindowHelper.processTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean supportSlideBack() {
        return true;
    }

    @Override
    public void superEventDispatch(MotionEvent event) {
        // Called by the helper to reach Activity's dispatch without re-entering the override
        // above.
        super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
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
        // 0 from the presenter keeps the requested theme; a nonzero id replaces it.
        super.setTheme(id==0?resid:id);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        pluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}

/*
 * An invisible trampoline activity opened by tapping a push notification. onCreate reads the
 * "jumpInfo" payload, turns route_data into a URI by adding the weidianbuyer scheme when none is
 * present, and navigates there. It falls back to a web view for http links and to the home page
 * when nothing handles the link, then reports the click to the push SDK. Transitions are
 * suppressed on start and finish, and half a second after onStop the activity finishes itself. The
 * presenter calls tie the activity's context, theme, lifecycle and launches into the plugin
 * framework.
 */
package com.jalnelix.android.wdb.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.fenvolin.compat.permission.FixUtil;
import com.fenvolin.lib.push.KDPushManager;
import com.fenvolin.lib.push.PushConstants;
import com.fenvolin.nav.Nav;
import com.fenvolin.qualator.buyer.jump.WXEnvJumpManager;
import com.fenvolin.qualator.buyer.util.LogUtil;
import com.jalnelix.android.wdb.business.tool.FastJsonUtil;
import com.jalnelix.android.wdb.route.WDBRoute;
import com.qualator.framework.bundle.PluginPresenter;

import java.net.URI;

import org.json.JSONObject;

public class PushMsgHandleActivity extends FragmentActivity {

    /**
     * Created at construction because attachBaseContext uses it before onCreate runs.
     */
    PluginPresenter presenter = new PluginPresenter(this);

    /**
     * True only for a name exactly matching a constant; Enum.valueOf throws NullPointerException
     * on null, hence the early check.
     */
    public static <E extends Enum<E>> boolean isValidEnum(final Class<E> enumClass,
                                                          final String enumName) {
        if (enumName == null) {
            return false;
        }

        try {
            Enum.valueOf(enumClass, enumName);
            return true;
        } catch (final IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        presenter.onCreate();
        // Only on API 26 exactly, for translucent or floating activities, FixUtil.fixOrientation
        // runs before super.onCreate, and its result is only logged.
        if (Build.VERSION.SDK_INT== Build.VERSION_CODES.O&&FixUtil.isTranslucentOrFloating(this)){
            Log.d("WDPermissionActivity","fix android 8.0 Activity onCreate result = "+FixUtil.fixOrientation(this));
        }
        super.onCreate(savedInstanceState);
        LogUtil.getLogger().d("======> PushMsgHandleActivity onCreate");
        overridePendingTransition(0, 0);

        Intent intent = getIntent();
        if (intent != null) {
            String msg = intent.getStringExtra("jumpInfo");
            try {
                // Any exception from routing is printed and swallowed, so the activity still
                // closes through the delayed finish in onStop.
                handlePush(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.getLogger().d("======> PushMsgHandleActivity onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.getLogger().d("======> PushMsgHandleActivity onPause");
        presenter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.getLogger().d("======> PushMsgHandleActivity onStop");
        // 0.5秒后强制finish
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                PushMsgHandleActivity.this.finish();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.getLogger().d("======> PushMsgHandleActivity onDestroy");
        presenter.onDestroy();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API 26 for translucent or floating activities, orientation requests are dropped and
        // only logged.
        if (Build.VERSION.SDK_INT== Build.VERSION_CODES.O&&FixUtil.isTranslucentOrFloating(this)){
            Log.d("WDPermissionActivity","fix android 8.0 Activity setRequestedOrientation ");
        }else {
            super.setRequestedOrientation(requestedOrientation);
        }

    }

    private void handlePush(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        PushData data = (PushData) FastJsonUtil.fromJson(content, PushData.class);
        // A payload without route_data does nothing, not even the click report.
        if (data == null || TextUtils.isEmpty(data.route_data)) {
            return;
        }
        String url = data.route_data;
        try {
            URI uri = URI.create(url.trim());
            if (uri != null && uri.getScheme() == null) {
                url = "weidianbuyer://" + url;
            }
        } catch (Exception e) {
            LogUtil.getLogger().w(e.getMessage(), e);
            // When the string is not a valid URI, a prefix test decides instead; "https" links
            // already pass the "http" test.
            if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("weidianbuyer")) {
                url = "weidianbuyer://" + url;
            }
        }
        LogUtil.getLogger().d("======> PushMsgHandleActivity handlePush：" + url);
        WXEnvJumpManager.clearClipIfNeed(PushMsgHandleActivity.this);
        Bundle bundle = new Bundle();
        bundle.putInt("pushWake", 1);
        // pushWake 1 and the payload's wt value go with the navigation.
        bundle.putString("wt_spoor", data.wt);
        boolean jumpSuccess = Nav.from(PushMsgHandleActivity.this)
                .withExtras(bundle)
                .toUri(url);
        if (!jumpSuccess && url.toLowerCase().startsWith("http")) {
            jumpSuccess = WDBRoute.webviewGet(PushMsgHandleActivity.this, url, null, null);
        }
        // 跳转失败时回到首页
        if (!jumpSuccess) {
            // The home page is the last resort when neither navigation succeeds.
            WDBRoute.home(PushMsgHandleActivity.this, "follow");
        }
        // 通知推送SDK消息已被点击
        notifyPushClicked(content);
    }

    private void notifyPushClicked(String msg) {
        try {
            PushConstants.PushType pushType = null;
            JSONObject jsonObject = new JSONObject(msg);
            // pushType is added by dispatchPushMessage; a missing or unknown name defaults to
            // GETUI_PLUS.
            if (isValidEnum(PushConstants.PushType.class, jsonObject.optString("pushType"))) {
                pushType = PushConstants.PushType.valueOf(jsonObject.optString("pushType"));
            }
            if (pushType == null) {
                pushType = PushConstants.PushType.GETUI_PLUS;
            }
            KDPushManager.getInstance(this).notifyOnPushMessageClicked(pushType, msg);
        } catch (Exception e) {
            LogUtil.getLogger().w(e.getMessage(), e);
        }
    }

    @Override
    public void finish() {
        LogUtil.getLogger().d("======> PushMsgHandleActivity finish");
        // Transitions are suppressed on every finish, including the delayed one.
        overridePendingTransition(0, 0);
        super.finish();
    }

    // 以下为 qualator-bundle 插件框架所需代码

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(presenter.createContext(newBase));
    }

    @Override
    public void setTheme(int resid) {
        int theme = presenter.getTheme(resid);
        super.setTheme(theme == 0 ? resid : theme);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The presenter sees each launched intent before the framework starts it.
        presenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        presenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}

/*
 * Sends the stored token of every registered channel in one asynchronous Thor request (scope
 * "gmspush", name "push.uploadToken", version "1.0") and reports the outcome through the given
 * callback. For each channel it adds the channel id, an on/off status derived from the support
 * flags, the token, and a refreshed flag compared against the static mLocalTokens map, which is
 * updated only on success. Subclasses supply the notify status and user type, while extra info and
 * the uid from Thor's context params fill in the remaining fields.
 */
package com.fenvolin.lib.push;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.jalnelix.android.lib.protocol.thor.ThorBuilder;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorManager;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Push token上报
 */
public abstract class WDReportTokenDelegate implements IReportTokenDelegate {
    private static Logger logger = LoggerFactory.getLogger("push");

    private Context mContext;
    /**
     * Static, so shared by all instances. Holds the tokens of the last successful report.
     */
    private static Map<String, String> mLocalTokens = new HashMap<String, String>();

    public WDReportTokenDelegate(Context context) {
        mContext = context;
    }

    @Override
    public void reportToken(List<TokenInfo> tokenInfos, final IReportTokenCallback callback, Map<String, String> extInfo) {
        boolean hasPushSupport = false;
        List<IPushChannel> pushChannels = KDPushManager.getInstance(mContext).getRegisteredPushChannels();
        if (pushChannels == null || pushChannels.size() == 0) {
            // With no registered channels nothing is sent, and the caller is told of the failure.
            if (callback != null) {
                callback.onReportTokenFail("no push channel registered");
            }
            return;
        }
        // hasPushSupport becomes true when any registered notification-type channel has its
        // support flag set; it decides the status of the other channels below.
        for (IPushChannel channel : pushChannels) {
            if (channel != null && channel.getPushType().isNotifyChannel()) {
               if (PushHelper.isPushChannelSupport(mContext, channel.getPushType())) {
                    hasPushSupport = true;
                   break;
               }
            }
        }
        List<Map<String, Object>> tokens = new ArrayList<Map<String, Object>>();
        final Map<String, String> reportedTokens = new HashMap<String, String>();
        for (int i=0; i<pushChannels.size(); i++) {
            IPushChannel channel = pushChannels.get(i);
            if (channel == null || channel.getPushType() == PushConstants.PushType.GETUI_PLUS) {//ignore GETUI_PLUS token
                continue;
            }
            Map<String, Object> temp = new HashMap<String, Object>();
            try {
                String token = TokenStore.getToken(mContext, channel.getPushType());
                temp.put("tokenType", PushUtils.getChannelId(channel.getPushType()));
                // A notification channel reports its own support flag, and any other channel is on
                // only when no notification channel is supported. Example: notification A
                // supported and payload B give A "1" and B "0"; with A unsupported, both values
                // flip.
                boolean isChannelOn = channel.getPushType().isNotifyChannel() ? PushHelper.isPushChannelSupport(mContext, channel.getPushType()) : !hasPushSupport;//is push some channel has allowed to recv messsage
                temp.put("channelStatus", isChannelOn ? "1" : "0");//1为开启，0为关闭
                temp.put("token", TextUtils.isEmpty(token) ? "" : token);
                // Compared against the tokens of the last successful report; before any success
                // the map is empty, so every channel sends "1".
                temp.put("refreshed", isTokenChanged(channel.getPushType(), token) ? "1" : "0");//是否刷新过token
                // Collected now but merged into mLocalTokens only on success, so after a failed
                // report the same tokens are still marked refreshed the next time.
                reportedTokens.put(getTokenKey(channel.getPushType()), token);
                tokens.add(temp);
            } catch (Exception e) {
                // A channel whose params fail to build is left out of uploadTokens, and the rest
                // are still sent.
                logger.e("create params error", e);
            }
        }

        Map<String,Object> params = new HashMap<String, Object>();
        params.put("uploadTokens", tokens);
        params.put("notifyStatus", String.valueOf(getNotifyStatus()));
        params.put("userType", String.valueOf(getUserType()));
        // UserScene.Normal yields "3".
        params.put("userAction",""+ UserScene.Normal.getStatus());//该标识表示普通的打标行为
        // Extra info is added after the fixed fields, so a key with the same name replaces them;
        // null or empty values are skipped.
        if (extInfo != null && extInfo.size() > 0) {
            Iterator<String> keys = extInfo.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = extInfo.get(key);
                if (!TextUtils.isEmpty(value)) {
                    params.put(key, value);
                }
            }
        }
        String uid = null;
        // Any failure while fetching the uid, including a missing entry, leaves it null, which
        // makes loginStatus "0".
        try {
            uid = ThorManager.getInstance().
                    getContextParam(true,"gmspush","push.uploadToken","1.0").get("uid").toString();
        } catch (Exception e) {
        }
        params.put("loginStatus", "" + ((TextUtils.isEmpty(uid) || (extInfo != null && "4".equals(extInfo.get("userScene"))))  ? 0 : 1));//无uid或userScene为"4"时为0
        ThorBuilder.newThorBuilder().setScope("gmspush").setName("push.uploadToken").setVersion("1.0").setCallbackOnUI(false).setRequest(params).executeAsync(new ThorCallback<String>() {
            @Override
            public void onSuccess(ThorStatus thorStatus, String rsp) {
                handleResponse(thorStatus, rsp);
            }

            public void handleResponse(ThorStatus thorStatus, String response) {
                // Merged only here, so the refreshed flags of later reports are measured against
                // the last successful upload.
                mLocalTokens.putAll(reportedTokens);
                if (callback != null) {
                    callback.onReportTokenSuccess();
                }
                logger.d("report push token success:" + response);

            }
            @Override
            public void onFailure(ThorException e) {
                // A failure skips the merge and passes the exception message to the callback.
                if (callback != null) {
                    callback.onReportTokenFail(e.getMessage());
                }
                logger.e("report push token error");
            }
        });

    }
    /**
     * 本地没有缓存的token，或新token与本地缓存的token不同时返回true
     * @param pushType 推送通道类型
     * @param newToken 新获取到的token
     */
    private boolean isTokenChanged(PushConstants.PushType pushType, String newToken){
        if(mLocalTokens==null||mLocalTokens.size()==0){
            return true;
        }
        // TextUtils.equals treats a null new token and a missing entry as equal, so once the map
        // has any entry that case reads as unchanged.
        String localToken = mLocalTokens.get(getTokenKey(pushType));
        if(!TextUtils.equals(newToken, localToken)){
            return true;
        }
        return false;
    }

    private String getTokenKey(PushConstants.PushType pushType){
        return pushType.getPushName();
    }

    protected abstract boolean getAuth();
    protected abstract int getNotifyStatus();
    protected abstract String getUserType();

    public enum UserScene{ //用户的当前场景，是注册还是正常的登录，或者是退出
        Register(1),
        Login(2),
        Normal(3),
        Logout(4);

        /**
         * Every constant passes its own value to the constructor, so the initial 2 is always
         * replaced.
         */
        private int mStatus = 2;
        UserScene(int status){
            this.mStatus = status;
        }

        public int getStatus(){
            return this.mStatus;
        }

        @Override
        public String toString(){
            // Prints the numeric status; for example, Logout gives "4".
            return this.mStatus + "";
        }
    }
}

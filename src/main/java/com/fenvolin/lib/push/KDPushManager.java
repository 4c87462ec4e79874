/*
 * Keeps one process-wide manager that opens the given push channels once and stores them with the
 * configuration in static fields. It also starts a token report, pushes tag changes to channels
 * that already hold a token, and fans lifecycle events out to the configured callbacks.
 * registerPushChannel(channels, config) must run before the notify methods and the handler or
 * delegate getters, because those read mPushConfiguration. The object lock guards the registration
 * pass and the init check in setTags. unregisterPushChannel closes the channels and clears
 * mHasInit, so a later registration can open them again.
 */
package com.fenvolin.lib.push;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

import java.util.List;
import java.util.Map;

public class KDPushManager {
    /**
     * Static, so every instance shares it; it is assigned only at the end of a registration pass
     * that got past the process and empty-list checks, and it is read by setTags,
     * unregisterPushChannel and getPushChannel.
     */
    private static List<IPushChannel> mRegisteredPushChannels;
    private static KDPushManager mInstance;
    /**
     * Replaced on every call to the public registerPushChannel, even when the channels are already
     * open and the private pass returns early.
     */
    private static PushConfiguration mPushConfiguration;
    private static final Logger logger = LoggerFactory.getLogger(PushConstants.TAG);
    private Context mContext;
    /**
     * Separate from PushConfiguration's own isDebug flag; only setDebug writes it.
     */
    private static boolean mIsDebug = false;
    /**
     * Lock for the registration pass and for the mHasInit check at the start of setTags.
     */
    private Object object = new Object();
    /**
     * Set true only after the channels have been opened and stored; unregisterPushChannel resets
     * it, which lets the next registration run the open loop again.
     */
    private boolean mHasInit = false;   //标识是否已经调用过push注册


    @Deprecated
    public interface IDefaultTagHandler {
        /**
         * 获取tag失败
         */
        void onGetPushTagError();
    }

    /**
     * Only the application context is kept, so the singleton does not hold on to a caller's
     * shorter-lived context.
     */
    private KDPushManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context passed in
     * later calls is ignored.
     */
    public static synchronized KDPushManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new KDPushManager(context);
        }
        return mInstance;
    }

    /**
     * 注册push通道
     * 必须传入PushConfiguration参数，否则抛出异常
     *
     * @param channels
     */
    public void registerPushChannel(List<IPushChannel> channels, PushConfiguration pushConfig) {
        // A null configuration throws before any state is stored.
        if (pushConfig == null) {
            throw new RuntimeException("You must provider a push configuration");
        }
        mPushConfiguration = pushConfig;
        // Added after the callbacks supplied through the Builder, so it is notified after them in
        // every notify loop.
        mPushConfiguration.registerPushLifecycleCallback(new DefaultPushLifecycleCallback());
        registerPushChannel(channels);
    }

    private void registerPushChannel(List<IPushChannel> channels) {
        synchronized (object) {
            // A second registration only logs and returns, so channels are not opened twice.
            if (mHasInit) {
                logger.d("has registered push channel");
                return;
            }
            // Outside the main process it returns without setting mHasInit, so hasInit() stays
            // false there.
            if (!PushUtils.isMainProcess(mContext)) {
                return;
            }
            // A null or empty list is logged and leaves the manager uninitialised.
            if (channels == null || channels.size() == 0) {
                logger.e("Did not register any push channel");
                return;
            }
            for (int i = 0; i < channels.size(); i++) {
                IPushChannel channel = channels.get(i);
                if (channel != null) {
                    // Each open is caught on its own, so one failing channel does not stop the
                    // rest; the failed channel still stays in the stored list.
                    try {
                        channel.open(mContext);
                    } catch (Throwable e) {
                        logger.e("open push channel[" + channel.getPushType().getPushName() + "] error", e);
                    }
                    logger.d("init push channel[" + channel.getPushType().getPushName() + "] ");
                }
            }
            // The caller's list is stored as given, and later lookups iterate that same object.
            mRegisteredPushChannels = channels;
            mHasInit = true;
            // Passes false here, while the public reportToken methods pass true for a forced
            // report.
            PushHelper.reportToken(mContext, false);
            PushHelper.putRegisterChannels(mContext, channels);
        }
    }

    /**
     * 注销push通道
     */
    public void unregisterPushChannel() {
        if (mRegisteredPushChannels == null || mRegisteredPushChannels.size() == 0) {
            return;
        }
        for (int i = 0; i < mRegisteredPushChannels.size(); i++) {
            IPushChannel channel = mRegisteredPushChannels.get(i);
            if (channel != null) {
                channel.close(mContext);
            }
        }
        mHasInit = false;
    }


    /**
     * 设置标签
     *
     * @param lastTags
     */
    @Deprecated
    public void setTags(List<String> lastTags) {
        synchronized (object) {
            if (!mHasInit) {
                logger.e("push channel has not init");
                return;
            }
        }
        // Runs outside the lock; empty or null tags return without touching any channel or the tag
        // store.
        if (mRegisteredPushChannels == null || mRegisteredPushChannels.size() == 0 || lastTags == null || lastTags.size() == 0) {
            return;
        }

        for (int i = 0; i < mRegisteredPushChannels.size(); i++) {
            IPushChannel pc = mRegisteredPushChannels.get(i);
            // A channel with no stored token is skipped and only logged, but the tags are still
            // saved below.
            if (pc != null && !TextUtils.isEmpty(TokenStore.getToken(mContext, pc.getPushType()))) {
                pc.setTags(mContext, lastTags);
                // Stored tags not in the new list are deleted: if getMergedTags gives [a,b,c] and
                // lastTags is [b,d], the channel receives setTags [b,d] and then deleteTags [a,c].
                List<String> failTags = FailTagStore.getMergedTags(mContext, pc);
                if (failTags != null && failTags.size() > 0) {
                    failTags.removeAll(lastTags);
                }

                pc.deleteTags(mContext, failTags);
                logger.d("delete tags-" + failTags.toString());
            } else {
                logger.d("Because not get the token, so delay settings tag");
            }
        }

        // Saved once after the loop, whether or not any channel had a token; getTags reads this
        // back.
        FailTagStore.saveLastTags(mContext, lastTags);

        logger.d("set tags-" + lastTags.toString());
    }

    /**
     * 强制上报token
     */
    public void reportToken() {
        // Same as the two-argument form with no extra parameters and no callback.
        reportToken(null, null);
    }

    /**
     * 强制上报token
     *
     * @param params
     * @param callback
     */
    public void reportToken(Map<String, String> params, IReportTokenCallback callback) {
        PushHelper.reportToken(mContext, params, callback, true);
    }

    /**
     * 获取所有push的token
     *
     * @return
     */
    public List<TokenInfo> getTokens() {
        return TokenStore.getAllTokens(mContext);
    }

    /**
     * 获取push通道的token
     *
     * @param pushType push通道
     * @return
     */
    public String getToken(PushConstants.PushType pushType) {
        return TokenStore.getToken(mContext, pushType);
    }

    /**
     * Maps the channel type through PushUtils.getChannelId to the id used when reporting.
     */
    public int getReportPushType(PushConstants.PushType pushType) {
        return PushUtils.getChannelId(pushType);
    }

    /**
     * Returns the list last saved by setTags, read with the given context rather than mContext.
     */
    public List<String> getTags(Context context) {
        return FailTagStore.getLastTags(context);
    }


    /**
     * 是否开启调试模式
     *
     * @param isDebug
     */
    public static void setDebug(boolean isDebug) {
        mIsDebug = isDebug;
    }

    public static boolean isDebug() {
        return mIsDebug;
    }

    public PushConfiguration getPushConfiguration() {
        return mPushConfiguration;
    }

    public boolean hasInit() {
        return mHasInit;
    }

    /**
     * Linear search that returns the first stored channel of the given type, or null when nothing
     * is registered or no channel matches.
     */
    static IPushChannel getPushChannel(PushConstants.PushType pushType) {
        if (mRegisteredPushChannels == null || mRegisteredPushChannels.size() == 0) {
            return null;
        }
        for (int i = 0; i < mRegisteredPushChannels.size(); i++) {
            IPushChannel pc = mRegisteredPushChannels.get(i);
            if (pc != null && pc.getPushType() == pushType) {
                return pc;
            }
        }
        return null;
    }


    /**
     * 通知获取token事件
     */
    public void notifyOnReceivePushToken(PushConstants.PushType pushType, String token, boolean firstGet) {
        // Each notify method first waits on PushUtils.waitForPushInit, then calls every configured
        // callback in list order; a null callback list makes it a no-op.
        PushUtils.waitForPushInit(mContext);
        if (getPushLifecycleCallbacks() == null) {
            return;
        }
        for (IPushLifecycleCallbacks callback : getPushLifecycleCallbacks()) {
            callback.onReceivePushToken(mContext, pushType, token, firstGet);
        }
    }

    public void notifyOnReportPushTokenError(List<TokenInfo> failTokens, String errorMsg) {
        PushUtils.waitForPushInit(mContext);
        if (getPushLifecycleCallbacks() == null) {
            return;
        }
        for (IPushLifecycleCallbacks callback : getPushLifecycleCallbacks()) {
            callback.onReportPushTokenError(mContext, failTokens, errorMsg);
        }
    }

    public void notifyOnPushMessageArrived(PushConstants.PushType pushType, String extraInfoValue, boolean isInlineMessage) {
        PushUtils.waitForPushInit(mContext);
        if (getPushLifecycleCallbacks() == null) {
            return;
        }
        for (IPushLifecycleCallbacks callback : getPushLifecycleCallbacks()) {
            callback.onPushMessageArrived(mContext, pushType, extraInfoValue, isInlineMessage);
        }
    }

    public void notifyOnPushMessageShown(PushConstants.PushType pushType, String extraInfoValue) {
        PushUtils.waitForPushInit(mContext);
        if (getPushLifecycleCallbacks() == null) {
            return;
        }
        for (IPushLifecycleCallbacks callback : getPushLifecycleCallbacks()) {
            callback.onPushMessageShown(mContext, pushType, extraInfoValue);
        }
    }

    public void notifyOnPushMessageClicked(PushConstants.PushType pushType, String extraInfoValue) {
        PushUtils.waitForPushInit(mContext);
        if (getPushLifecycleCallbacks() == null) {
            return;
        }
        for (IPushLifecycleCallbacks callback : getPushLifecycleCallbacks()) {
            callback.onPushMessageClicked(mContext, pushType, extraInfoValue);
        }
    }

    /**
     * The context argument is not used; the callbacks receive mContext.
     */
    public void notifyOnPushMessageDeleted(Context context, PushConstants.PushType pushType, String extraInfoValue) {
        PushUtils.waitForPushInit(mContext);
        if (getPushLifecycleCallbacks() == null) {
            return;
        }
        for (IPushLifecycleCallbacks callback : getPushLifecycleCallbacks()) {
            callback.onPushMessageDeleted(mContext, pushType, extraInfoValue);
        }
    }

    public void notifyOnPushMessageIgnored(Context context, PushConstants.PushType pushType, String extraInfoValue) {
        PushUtils.waitForPushInit(mContext);
        if (getPushLifecycleCallbacks() == null) {
            return;
        }
        for (IPushLifecycleCallbacks callback : getPushLifecycleCallbacks()) {
            callback.onPushMessageIgnored(mContext, pushType, extraInfoValue);
        }
    }

    public void notifyOnReportNoTokenError(Context context) {
        PushUtils.waitForPushInit(mContext);
        if (getPushLifecycleCallbacks() == null) {
            return;
        }
        for (IPushLifecycleCallbacks callback : getPushLifecycleCallbacks()) {
            callback.onReportNoTokenError(mContext);
        }
    }

    public void notifyOnParsePushMessageError(Context context, PushConstants.PushType pushType, String msg, String errorMsg) {
        PushUtils.waitForPushInit(mContext);
        if (getPushLifecycleCallbacks() == null) {
            return;
        }
        for (IPushLifecycleCallbacks callback : getPushLifecycleCallbacks()) {
            callback.onParsePushMessageError(mContext, pushType, msg, errorMsg);
        }
    }


    /**
     * Reads from the static configuration, so it relies on registerPushChannel having stored one.
     */
    List<IPushLifecycleCallbacks> getPushLifecycleCallbacks() {
        return mPushConfiguration.getPushLiftcycleCallbacks();
    }

    IPushHandler getPushHandler() {
        return mPushConfiguration.getPushHandler();
    }

    @Deprecated
    IDefaultTagHandler getDefaultTagHandler() {
        return mPushConfiguration.getDefaultTagHandler();
    }

    public IReportTokenDelegate getReportTokenDelegate() {
        return mPushConfiguration.getReportTokenDelegate();
    }

    @Deprecated
    public IObtainPushTagDelegate getObtainPushTagDelegate() {
        return mPushConfiguration.getObtainPushDelegate();
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<IPushChannel> getRegisteredPushChannels() {
        return mRegisteredPushChannels;
    }
}

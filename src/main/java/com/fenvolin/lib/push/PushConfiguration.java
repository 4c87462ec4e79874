/*
 * Holds the handlers, delegates, lifecycle callbacks and other options that KDPushManager reads.
 * Instances are made through the nested Builder, whose values the private constructor copies in.
 * The callback list is the builder's own list object, and the debug flag is static in both
 * classes, so both are shared rather than per instance.
 */
package com.fenvolin.lib.push;

import java.util.ArrayList;
import java.util.List;

public class PushConfiguration {

    private IPushHandler pushHandler;
    private KDPushManager.IDefaultTagHandler defaultTagHandler;
    private IReportTokenDelegate reportTokenDelegate;
    @Deprecated
    private IObtainPushTagDelegate obtainPushDelegate;
    private String miPushAppID;
    private String miPushAppKey;
    private String miPushTopic;
    /**
     * The initial list is replaced in the constructor by the builder's list, so later adds through
     * that same Builder also appear here.
     */
    private List<IPushLifecycleCallbacks> callBacks = new ArrayList<>();
    /**
     * Static, so every PushConfiguration reports the value held by Builder.mIsDebug when the
     * latest one was built.
     */
    private static boolean isDebug;

    private PushConfiguration(Builder builder) {
        pushHandler = builder.mPushHandler;
        defaultTagHandler = builder.mDefaultTagHandler;
        reportTokenDelegate = builder.mReportTokenDelegate;
        obtainPushDelegate = builder.mObtainPushDelegate;
        miPushAppID = builder.mMiPushAppID;
        miPushAppKey = builder.mMiPushAppKey;
        miPushTopic = builder.mMiPushTopic;
        callBacks = builder.mCallBacks;
        // Copies the static builder flag, which is the last value any Builder was given through
        // isDebug.
        isDebug = Builder.mIsDebug;
    }

    public IPushHandler getPushHandler() {
        return pushHandler;
    }

    public KDPushManager.IDefaultTagHandler getDefaultTagHandler() {
        return defaultTagHandler;
    }

    public IReportTokenDelegate getReportTokenDelegate() {
        return reportTokenDelegate;
    }

    @Deprecated
    public IObtainPushTagDelegate getObtainPushDelegate() {
        return obtainPushDelegate;
    }

    public String getMiPushAppID() {
        return miPushAppID;
    }

    public String getMiPushAppKey() {
        return miPushAppKey;
    }

    public String getMiPushTopic() {
        return miPushTopic;
    }

    public List<IPushLifecycleCallbacks> getPushLiftcycleCallbacks() {
        return callBacks;
    }

    public boolean isDebug() {
        return isDebug;
    }

    /**
     * Creates the list if it is null; unlike the Builder method, it adds the callback without
     * checking for null or duplicates.
     */
    public void registerPushLifecycleCallback(IPushLifecycleCallbacks callback) {
        if (callBacks == null) {
            callBacks = new ArrayList<>();
        }
        callBacks.add(callback);
    }


    public static final class Builder {
        private IPushHandler mPushHandler;
        private KDPushManager.IDefaultTagHandler mDefaultTagHandler;
        private IReportTokenDelegate mReportTokenDelegate;
        @Deprecated
        private IObtainPushTagDelegate mObtainPushDelegate;
        private String mMiPushAppID;
        private String mMiPushAppKey;
        private String mMiPushTopic;
        private List<IPushLifecycleCallbacks> mCallBacks = new ArrayList<>();
        /**
         * Static, so isDebug on one Builder changes the flag for every Builder.
         */
        private static boolean mIsDebug = false;

        public Builder() {
        }

        public Builder pushHandler(IPushHandler val) {
            mPushHandler = val;
            return this;
        }

        public Builder tagHandler(KDPushManager.IDefaultTagHandler val) {
            mDefaultTagHandler = val;
            return this;
        }

        public Builder reportTokenDelegate(IReportTokenDelegate val) {
            mReportTokenDelegate = val;
            return this;
        }

        @Deprecated
        public Builder obtainPushDelegate(IObtainPushTagDelegate val) {
            mObtainPushDelegate = val;
            return this;
        }

        public Builder miPushAppID(String val) {
            mMiPushAppID = val;
            return this;
        }

        public Builder miPushAppKey(String val) {
            mMiPushAppKey = val;
            return this;
        }

        public Builder miPushTopic(String val) {
            mMiPushTopic = val;
            return this;
        }

        public Builder isDebug(boolean val) {
            mIsDebug = val;
            return this;
        }

        public Builder registerPushLifecycleCallback(IPushLifecycleCallbacks callback) {
            // Null callbacks and ones already in the list (by equals) are skipped, so each
            // distinct callback is added once.
            if (callback != null && !mCallBacks.contains(callback)) {
                mCallBacks.add(callback);
            }
            return this;
        }

        /**
         * Each call creates a new configuration, but all of them share this builder's callback
         * list.
         */
        public PushConfiguration build() {
            return new PushConfiguration(this);
        }
    }

}

/*
 * Defines the shared keys, names and channel ids used by the push code, plus the PushType enum.
 * Each PushType ties a channel to a numeric id, a channel name and whether that channel shows
 * notifications or delivers a payload.
 */
package com.fenvolin.lib.push;

public class PushConstants {
    public static final String KEY_EXTRA_PUSH_DATA = "pushData";
    public static final String KEY_EXTRA_PUSH_CHANEL = "pushChannel";
    public static final String KEY_DATA = "data";
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "kdpush.db";

    /**
     * These five ids are distinct single-bit values; GETUI_PLUS below uses its own literal instead
     * of one of them.
     */
    public static final int PUSHTYPE_GETUI = 0x01;
    public static final int PUSHTYPE_XIAOMI = 0x04;
    public static final int PUSHTYPE_HW = 0x08;
    public static final int PUSHTYPE_XINGE = 0x02;
    public static final int PUSHTYPE_MZ = 0x10;

    public static final String TAG = "kdpush";
    public static final String PUSH_ID = "PushId";

    public static final String PREFIX_DEBUG_URL = "https://gw.test.shop.example/app";
    public static final String PREFIX_RELEASE_URL = "https://gw.api.shop.example/app";

    public static final String ACTION = "com.fenvolin.pushsdk.action.";

    public static final String EVENT_PUSH_TOKEN = "push_token";
    public static final String EVENT_PUSH_ERROR = "push_error";
    public static final String EVENT_PUSH_RECEIVE = "push_receive";
    public static final String EVENT_PUSH_SHOW = "push_show";
    public static final String ACTION_PUSH_CLICK = "com.fenvolin.weishop.action.PUSH_NOTIFICATION_ONCLICK";

    public static final String CHANNEL_XIAOMI = "XIAOMI";
    public static final String CHANNEL_GETUI = "GETUI";
    public static final String CHANNEL_GETUI_PLUS = "GETUI_PLUS";
    public static final String CHANNEL_HW = "HW";
    public static final String CHANNEL_MZ = "MZ";
    public static final String CHANNEL_XINGE = "XINGE";


    /**
     * getPushType returns the numeric id, while getPushName and toString return the channel name
     * used in log text.
     */
    public enum PushType {

        /**
         * GETUI, HW and XINGE are payload channels; GETUI_PLUS, XIAOMI and MZ are notification
         * channels.
         */
        GETUI(PushConstants.PUSHTYPE_GETUI, PushConstants.CHANNEL_GETUI, IPushChannel.NotifyType.TYPE_PAYLOAD),
        GETUI_PLUS(0x1c, PushConstants.CHANNEL_GETUI_PLUS, IPushChannel.NotifyType.TYPE_NOTIFICATION),
        XIAOMI(PushConstants.PUSHTYPE_XIAOMI, PushConstants.CHANNEL_XIAOMI, IPushChannel.NotifyType.TYPE_NOTIFICATION),
        HW(PushConstants.PUSHTYPE_HW, PushConstants.CHANNEL_HW, IPushChannel.NotifyType.TYPE_PAYLOAD),
        XINGE(PushConstants.PUSHTYPE_XINGE, PushConstants.CHANNEL_XINGE, IPushChannel.NotifyType.TYPE_PAYLOAD),
        MZ(PushConstants.PUSHTYPE_MZ, PushConstants.CHANNEL_MZ, IPushChannel.NotifyType.TYPE_NOTIFICATION);

        private int mPushType;
        private String mPushChannelName;
        private IPushChannel.NotifyType mNotifyType;

        PushType(int pushType, String pushChannelName, IPushChannel.NotifyType notifyType) {
            mPushType = pushType;
            mPushChannelName = pushChannelName;
            mNotifyType = notifyType;
        }

        public int getPushType() {
            return mPushType;
        }

        public String getPushName() {
            return mPushChannelName;
        }

        /**
         * True only for the three constants built with TYPE_NOTIFICATION, for example XIAOMI gives
         * true and HW gives false.
         */
        public boolean isNotifyChannel() {
            return mNotifyType == IPushChannel.NotifyType.TYPE_NOTIFICATION;
        }

        /**
         * Each channel name string equals its constant's name, so for example GETUI_PLUS prints as
         * "GETUI_PLUS", the same as name().
         */
        @Override
        public String toString() {
            return getPushName();
        }
    }

}

package com.jalnelix.android.wdb.push;

public final class R {
    public static final class drawable {
        public static final int wdb_push_app_logo = 1124139008;
    }
    public static final class layout {
        public static final int wdb_push_activity_push_msg = 1124204544;
    }
}

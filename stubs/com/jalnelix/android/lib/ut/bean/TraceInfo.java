/*
 * Stand-in for the maker's analytics library (not rebuilt): the event an analytics call carries.
 */
package com.jalnelix.android.lib.ut.bean;

import java.util.Map;

public class TraceInfo {

    public static class TraceBuilder {
        private String page;
        private int eventId;
        private String arg1;
        private String arg2;
        private String arg3;
        private Map<String, String> args;

        public TraceBuilder setPage(String page) {
            this.page = page;
            return this;
        }

        public TraceBuilder setEventId(int eventId) {
            this.eventId = eventId;
            return this;
        }

        public TraceBuilder setArg1(String arg1) {
            this.arg1 = arg1;
            return this;
        }

        public TraceBuilder setArg2(String arg2) {
            this.arg2 = arg2;
            return this;
        }

        public TraceBuilder setArg3(String arg3) {
            this.arg3 = arg3;
            return this;
        }

        public TraceBuilder setArgs(Map<String, String> args) {
            this.args = args;
            return this;
        }

        @Override
        public String toString() {
            return "page=" + page + " eventId=" + eventId + " arg1=" + arg1 + " arg2=" + arg2
                    + " arg3=" + arg3 + " args=" + args;
        }
    }
}

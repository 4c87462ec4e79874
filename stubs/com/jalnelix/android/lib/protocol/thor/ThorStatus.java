/*
 * Stand-in for the maker's gateway client (Thor): the status part of the gateway's answer.
 */
package com.jalnelix.android.lib.protocol.thor;

public class ThorStatus {
    public final int code;
    public final String message;

    ThorStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

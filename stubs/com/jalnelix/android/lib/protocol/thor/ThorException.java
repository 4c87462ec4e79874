/*
 * Stand-in for the maker's gateway client (Thor): a failed call (no gateway, HTTP error, bad
 * status).
 */
package com.jalnelix.android.lib.protocol.thor;

public class ThorException extends Exception {
    public ThorException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}

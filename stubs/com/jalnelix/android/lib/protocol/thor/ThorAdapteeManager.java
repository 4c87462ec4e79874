/*
 * Stand-in for the maker's gateway client (Thor): holds the JSON converter.
 */
package com.jalnelix.android.lib.protocol.thor;

public class ThorAdapteeManager {
    private final ThorJsonConverter jsonConverter = new ThorJsonConverter();

    public ThorJsonConverter getJsonConverter() {
        return jsonConverter;
    }
}

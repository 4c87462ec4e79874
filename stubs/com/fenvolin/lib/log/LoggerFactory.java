/*
 * Stand-in for the maker's logging library: one Logger per tag.
 */
package com.fenvolin.lib.log;

public class LoggerFactory {
    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }
}

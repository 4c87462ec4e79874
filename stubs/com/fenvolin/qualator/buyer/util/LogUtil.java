/*
 * Stand-in for the host app's log helper: the app's logger, tag "buyer".
 */
package com.fenvolin.qualator.buyer.util;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

public class LogUtil {
    private static final Logger logger = LoggerFactory.getLogger("buyer");

    public static Logger getLogger() {
        return logger;
    }
}

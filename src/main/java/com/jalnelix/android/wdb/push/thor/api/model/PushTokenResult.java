package com.jalnelix.android.wdb.push.thor.api.model;

import java.io.Serializable;

/**
 * Thor上报pushtoken返回的model
 */

public class PushTokenResult implements Serializable {
}

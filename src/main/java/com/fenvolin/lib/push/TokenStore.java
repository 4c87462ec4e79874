/*
 * Stores one token per push type in a single JSON object under "key_token" in PushPreferences,
 * keyed by push name. Each call rereads and reparses that object. Errors are logged, giving "" or
 * a partial list.
 */
package com.fenvolin.lib.push;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class TokenStore {
	private final static Logger logger = LoggerFactory.getLogger(PushConstants.TAG);

	/**
	 * An empty token is ignored. A new token for the same type replaces the old one, and other
	 * types' tokens are kept.
	 */
	public static void saveToken(Context context, PushConstants.PushType pushType, String token) {
		if (TextUtils.isEmpty(token)) {
			return;
		}
		try {
			String tokenStr = PushPreferences.getString(context, "key_token");
			JSONObject jsonObject;
			if (TextUtils.isEmpty(tokenStr)) {
				jsonObject = new JSONObject();
			} else {
				jsonObject = new JSONObject(tokenStr);
			}
			jsonObject.put(pushType.getPushName(), token);
			PushPreferences.putString(context, "key_token", jsonObject.toString());
		} catch (Exception e) {
			logger.e("save token error", e);
		}
	}

	public static String getToken(Context context, PushConstants.PushType pushType) {
		try {
			String tokenStr = PushPreferences.getString(context, "key_token");
			JSONObject jsonObject;
			if (TextUtils.isEmpty(tokenStr)) {
				jsonObject = new JSONObject();
			} else {
				jsonObject = new JSONObject(tokenStr);
			}
			// optString yields "" when this type has no stored token.
			return jsonObject.optString(pushType.getPushName());
		} catch (Exception e) {
			logger.e("get token error", e);
		}
		return "";
	}

	public static List<TokenInfo> getAllTokens(Context context) {
		List<TokenInfo> list = new ArrayList<TokenInfo>();
		try {
			String tokenStr = PushPreferences.getString(context, "key_token");
			JSONObject jsonObject;
			if (TextUtils.isEmpty(tokenStr)) {
				jsonObject = new JSONObject();
			} else {
				jsonObject = new JSONObject(tokenStr);
			}
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String pushName = it.next();
				// valueOf needs the key to match an enum constant name exactly. A key that does
				// not match throws, is caught below, and leaves only the entries read before it.
				PushConstants.PushType pushType = PushConstants.PushType.valueOf(pushName);
				String token = jsonObject.optString(pushName);
				list.add(new TokenInfo(pushType, token));
			}
		} catch (Exception e) {
			logger.e("get tokens error", e);
		}
		return list;
	}
}

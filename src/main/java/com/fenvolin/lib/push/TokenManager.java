/*
 * Keeps one push token per channel in a single JSON object in PushPreferences under KEY_TOKEN,
 * keyed by the channel's push name. saveToken reads, updates and rewrites the whole object.
 * getToken reads one entry, and getPushTokens turns every entry into a TokenInfo.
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

class TokenManager {
    private static final Logger logger = LoggerFactory.getLogger(PushConstants.TAG);
    private static final String KEY_TOKEN = "key_token";
    private static final String KEY_LAUNCH_TIME = "key_launch_time";
    /**
     * An empty token is ignored, so an existing token is never cleared here. A new token for the
     * same push name replaces the old one.
     */
    public static void saveToken(Context context, PushConstants.PushType pushType, String token){
        if(TextUtils.isEmpty(token)) return;
        try{
            JSONObject jsonObject;
            String tokenJsonObjStr = PushPreferences.getString(context,KEY_TOKEN);
            if(TextUtils.isEmpty(tokenJsonObjStr)){
                jsonObject = new JSONObject();
            }else{
                jsonObject = new JSONObject(tokenJsonObjStr);
            }
            jsonObject.put(pushType.getPushName(),token);
            PushPreferences.putString(context,KEY_TOKEN,jsonObject.toString());
        }catch (Exception e){
            logger.e("save token error", e);
        }
    }

    /**
     * Returns "" when nothing is stored, the key is absent or the JSON cannot be parsed.
     */
    public static String getToken(Context context, PushConstants.PushType pushType){
        try{
            JSONObject jsonObject;
            String tokenJsonObjStr = PushPreferences.getString(context,KEY_TOKEN);
            if(TextUtils.isEmpty(tokenJsonObjStr)){
                jsonObject = new JSONObject();
            }else{
                jsonObject = new JSONObject(tokenJsonObjStr);
            }
            return jsonObject.optString(pushType.getPushName());
        }catch (Exception e){
            logger.e("get token error", e);
        }
        return "";
    }

    public static List<TokenInfo> getPushTokens(Context context){
        List<TokenInfo> tokens = new ArrayList<TokenInfo>();
        try{
            JSONObject jsonObject;
            String tokenJsonObjStr = PushPreferences.getString(context,KEY_TOKEN);
            if(TextUtils.isEmpty(tokenJsonObjStr)){
                jsonObject = new JSONObject();
            }else{
                jsonObject = new JSONObject(tokenJsonObjStr);
            }

            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()){
                String key = keyIterator.next();
                // PushType.valueOf is given the stored key, which was written from getPushName().
                // A key that is not an enum constant name throws, and the catch then returns only
                // the tokens collected before it.
                TokenInfo token = new TokenInfo(PushConstants.PushType.valueOf(key),jsonObject.optString(key));
                tokens.add(token);
            }
        }catch (Exception e){
            logger.e("get tokens error", e);
        }
        return tokens;
    }
}

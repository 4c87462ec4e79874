/*
 * Stores push tag state in PushPreferences. Failed tags are kept as a JSON array per channel,
 * under KEY_FAIL_TAG plus the channel's push name. The last full tag list is kept as one
 * ";"-joined string. putFailTag, getFailTags and removeFailTag each read, change and write back
 * the whole array, with no locking between the read and the write. getPushChannelRegisteredTags
 * merges the saved last tags with whatever the channel reports.
 */
package com.fenvolin.lib.push;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 标签处理工具类
 */
class TagHelper {

    private static final Logger logger = LoggerFactory.getLogger(PushConstants.TAG);

    /**
     * Prefix only. The push type's name is appended, so each channel has its own failed-tag list.
     */
    private static final String KEY_FAIL_TAG = "key_fail_tag_";

    private static final String KEY_LAST_TAGS = "key_last_tags";

    private TagHelper(){

    }

    /**
     * 保存设置失败的标签
     * @param context
     * @param pushType
     * @param tag
     */
    static void putFailTag(Context context, PushConstants.PushType pushType,String tag){
        if(TextUtils.isEmpty(tag)) return;
        try{
            JSONArray jsonArray;
            String tagJsonArrayStr = PushPreferences.getString(context,KEY_FAIL_TAG+pushType.getPushName());
            if(TextUtils.isEmpty(tagJsonArrayStr)){
                jsonArray = new JSONArray();
            }else{
                jsonArray = new JSONArray(tagJsonArrayStr);
            }
            for(int i=0;i<jsonArray.length();i++){
                // JSONArray.get returns an Object, and String.equals matches it only when the
                // stored element is a String with the same text.
                if(jsonArray.get(i).equals(tag)) return;
            }
            jsonArray.put(tag);
            PushPreferences.putString(context,KEY_FAIL_TAG+pushType.getPushName(),jsonArray.toString());
        }catch (Exception e){
            logger.e("save tag error", e);
        }

        // Runs whenever the tag is not empty, including when the tag was already stored or the
        // save failed.
        logger.e("set tag fail，pushtype["+pushType.getPushName()+"]-["+tag+"]");
    }


    /**
     * 获取设置失败的标签
     * @param context
     * @param pushType
     * @return
     */
    static List<String> getFailTags(Context context,PushConstants.PushType pushType){
        List<String> tagList = new ArrayList<>();
        try{
            JSONArray jsonArray;
            String tagJsonArrayStr = PushPreferences.getString(context,KEY_FAIL_TAG+pushType.getPushName());
            if(TextUtils.isEmpty(tagJsonArrayStr)){
                jsonArray = new JSONArray();
            }else{
                jsonArray = new JSONArray(tagJsonArrayStr);
            }
            for(int i=0;i<jsonArray.length();i++){
                tagList.add(jsonArray.getString(i));
            }
        }catch (Exception e){
            logger.e("get tag error", e);
        }
        return tagList;
    }

    /**
     * 移除失败标签记录
     * @param context
     * @param pushType
     * @param tag
     */
    static void removeFailTag(Context context,PushConstants.PushType pushType,String tag){
        if(TextUtils.isEmpty(tag)) return;
        try{
            JSONArray jsonArray;
            String tagJsonArrayStr = PushPreferences.getString(context,KEY_FAIL_TAG+pushType.getPushName());
            if(TextUtils.isEmpty(tagJsonArrayStr)){
                jsonArray = new JSONArray();
            }else{
                jsonArray = new JSONArray(tagJsonArrayStr);
            }
            JSONArray newJsonArray = new JSONArray();
            for(int i=0;i<jsonArray.length();i++){
                String tagStr = jsonArray.getString(i);
                if(!tag.equals(tagStr)){
                    newJsonArray.put(tagStr);
                }
            }
            PushPreferences.putString(context,KEY_FAIL_TAG+pushType.getPushName(),newJsonArray.toString());
        }catch (Exception e){
            logger.e("get tag error", e);
        }
    }

    /**
     * 记录最后一次的标签
     * @param context
     * @param tagList
     */
    static void saveCurrentTags(Context context, List<String> tagList){
        // ["a","b"] is stored as "a;b". A tag containing ";" comes back as two tags. An empty list
        // stores an empty value, and a null list throws.
        StringBuffer sbf = new StringBuffer();
        for(int i=0;i<tagList.size();i++){
            sbf.append(tagList.get(i)+";");
        }
        // Every tag was followed by ";", so dropping the last character removes only the final
        // separator.
        if(sbf.length()>0){
            String tags = sbf.toString();
            PushPreferences.putString(context,KEY_LAST_TAGS,tags.substring(0,tags.length()-1));
        } else {
            PushPreferences.putString(context,KEY_LAST_TAGS,"");
        }
    }

    /**
     * 获取push实际注册的标签（包括上一次成功注册的标签）
     * @param context
     * @param pushChannel
     * @return
     */
    static List<String> getPushChannelRegisteredTags(Context context,IPushChannel pushChannel){
        List<String> tagList = getLastTags(context);
        if(pushChannel != null){
            List<String> pushTags = pushChannel.getRegisterTags(context);
            if(pushTags!= null && pushTags.size()>0){
                for(int i=0;i<pushTags.size();i++){
                    if(!tagList.contains(pushTags.get(i))){
                        tagList.add(pushTags.get(i));
                    }
                }
            }
        }
        return tagList;
    }

    static List<String> getLastTags(Context context){
        List<String> tagList = new ArrayList<>();
        String tags = PushPreferences.getString(context,KEY_LAST_TAGS);
        if(!TextUtils.isEmpty(tags)){
            // String.split drops trailing empty strings but keeps inner ones, so "a;;b" gives "a",
            // "", "b".
            String[] tagArray = tags.split(";");
            for(int i=0;i<tagArray.length;i++){
                tagList.add(tagArray[i]);
            }
        }

        return tagList;
    }
}

/*
 * Keeps, per push type, a JSON array of tag strings in PushPreferences under "key_fail_tag_" plus
 * the push name. Each add, read or remove rereads and rewrites that whole array. A second list,
 * joined with semicolons, holds the last tags under "key_last_tags". Parse and storage errors are
 * logged and swallowed, so callers get an empty list or an unchanged store.
 */
package com.fenvolin.lib.push;

import android.content.Context;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

class FailTagStore {
	private final static Logger logger = LoggerFactory.getLogger(PushConstants.TAG);
	
	/**
	 * A null or empty tag returns before storage is read. The array is kept like a set: a tag
	 * already present returns early, so repeated failures for one tag leave a single entry.
	 */
	static void addFailTag(Context context, PushConstants.PushType pushType, String tag) {
		if (TextUtils.isEmpty(tag)) {
			return;
		}
		try {
			String failTags = PushPreferences.getString(context, "key_fail_tag_" + pushType.getPushName());
			JSONArray array;
			if (TextUtils.isEmpty(failTags)) {
				array = new JSONArray();
			} else {
				array = new JSONArray(failTags);
			}
			
			// Linear scan using equals. Elements written by this class are Strings, so equal tag
			// text matches.
			for (int i = 0; i < array.length(); i++) {
				Object object = array.get(i);
				if (object.equals(tag)) {
					// 已经存储
					return ;
				}
			}
			
			array.put(tag);
			PushPreferences.putString(context, "key_fail_tag_" + pushType.getPushName(), array.toString());
		} catch (Exception e) {
			logger.e("save tag error", e);
		}
		// Reached after a successful append or a caught error, but not after the duplicate return
		// above.
		logger.e("set tag fail，pushtype[" + pushType.getPushName() + "]-[" + tag + "]");
	}
	
	static List<String> getFailTags(Context context, PushConstants.PushType pushType) {
		List<String> list = new ArrayList<String>();
		try {
			String failTags = PushPreferences.getString(context, "key_fail_tag_" + pushType.getPushName());
			JSONArray array;
			if (TextUtils.isEmpty(failTags)) {
				array = new JSONArray();
			} else {
				array = new JSONArray(failTags);
			}
			for (int i = 0; i < array.length(); i++) {
				String tag = array.getString(i);
				list.add(tag);
			}
		} catch (Exception e) {
			logger.e("get tag error", e);
		}
		return list;
	}
	
	/**
	 * Builds a new array without every entry equal to tag and writes it back even when nothing
	 * matched. For example, ["a","b","a"] minus "a" stores ["b"].
	 */
	static void removeFailTag(Context context, PushConstants.PushType pushType, String tag) {
		if (TextUtils.isEmpty(tag)) {
			return;
		}
		try {
			String failTags = PushPreferences.getString(context, "key_fail_tag_" + pushType.getPushName());
			JSONArray array;
			if (TextUtils.isEmpty(failTags)) {
				array = new JSONArray();
			} else {
				array = new JSONArray(failTags);
			}
			JSONArray temp = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				String s = array.getString(i);
				if (!tag.equals(s)) {
					temp.put(s);
				}
			}
			PushPreferences.putString(context, "key_fail_tag_" + pushType.getPushName(), temp.toString());
		} catch (Exception e) {
			logger.e("get tag error", e);
		}
	}

	/**
	 * Joins with ";" and then drops the final separator, so ["a","b"] becomes "a;b;" and then
	 * "a;b". An empty list writes nothing, so the previous value stays.
	 */
	static void saveLastTags(Context context, List<String> tags) {
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < tags.size(); i++){
			buffer.append(tags.get(i) + ";");
		}
		if (buffer.length() > 0) {
			String bufferStr = buffer.toString();
			bufferStr = bufferStr.substring(0, bufferStr.length() - 1);
			PushPreferences.putString(context, "key_last_tags", bufferStr);
		}
	}
	
	/**
	 * Returns the stored last tags followed by the channel's register tags not already in that
	 * list, keeping order. A null channel or a null or empty tag list leaves just the stored tags.
	 */
	@Deprecated
	static List<String> getMergedTags(Context context, IPushChannel channel) {
		List<String> list = getLastTags(context);
		if (channel != null) {
			List<String> chTags = channel.getRegisterTags(context);
			if (chTags != null && chTags.size() > 0) {
				for (int i = 0; i < chTags.size(); i++) {
					if (!list.contains(chTags.get(i))) {
						list.add(chTags.get(i));
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Splits on the same ";" that saveLastTags writes; String.split drops trailing empty strings.
	 * A missing or empty value yields an empty list.
	 */
	@Deprecated
	static List<String> getLastTags(Context context) {
		List<String> list = new ArrayList<String>();
		String tags = PushPreferences.getString(context, "key_last_tags");
		if (!TextUtils.isEmpty(tags)) {
			String[] array = tags.split(";");
			for (int i = 0; i < array.length; i++) {
				list.add(array[i]);
			}
		}
		return list;
	}
}

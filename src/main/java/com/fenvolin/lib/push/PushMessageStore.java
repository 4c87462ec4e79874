/*
 * Records received push messages in a SQLite table so repeats can be detected. A process-wide
 * singleton holds the open helper. hasReceived looks a message up by its push id, or by the MD5 of
 * its JSON text when it has none. saveMessage prunes rows older than 72 hours before inserting.
 * Database errors are logged, and hasReceived then reports false.
 */
package com.fenvolin.lib.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.fenvolin.lib.monitor.AppMonitorAgaent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class PushMessageStore {
	private final static Logger logger = LoggerFactory.getLogger(PushConstants.TAG);
	/**
	 * Static and set by the constructor, so all callers share the helper built from the first
	 * context passed to getInstance.
	 */
	private static SQLiteOpenHelper dbHelper;
	private static PushMessageStore instance;
	private static Context appContext;

	private PushMessageStore(Context context) {
		dbHelper = new DbHelper(context);
		appContext = context.getApplicationContext();
	}

	/**
	 * Synchronized so that concurrent first calls create one instance. Context arguments on later
	 * calls are not used.
	 */
	public static synchronized PushMessageStore getInstance(Context context) {
		if (instance == null) {
			instance = new PushMessageStore(context);
		}
		return instance;
	}

	boolean hasReceived(Context context, JSONObject pushJsonObj) {
		boolean hasReceived = false;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Falls back from PushConstants.PUSH_ID to a "pushId" key. optString returns "" when
			// neither key exists.
			String pushId = pushJsonObj.optString(PushConstants.PUSH_ID);
			if (TextUtils.isEmpty(pushId)) {
				pushId = pushJsonObj.optString("pushId");
			}

			String selection = null;
			String[] selectionArgs = null;
			if (!TextUtils.isEmpty(pushId)) {
				selection = "push_id=?";
				selectionArgs = new String[] { pushId };
			} else {
				selection = "md5=?";
				// Hashes the full JSON text, so a payload serialized to identical text matches.
				// saveMessage stores this hash for every row.
				selectionArgs = new String[] { Md5Util.md5(pushJsonObj.toString()) };
			}
			Cursor cursor = db.query("push", new String[] { "_id" }, selection, selectionArgs, null, null, null, null);
			if (cursor != null) {
				// Any matching row counts as received. The cursor is closed here once its count is
				// read.
				hasReceived = cursor.getCount() > 0;
				logger.d("push[" + pushId + "] message count:" + cursor.getCount());
				cursor.close();
			}
		} catch (Exception e) {
			logger.e("check has received error", e);
		}
		return hasReceived;
	}

	void saveMessage(Context context, JSONObject pushJsonObj) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String pushId = pushJsonObj.optString(PushConstants.PUSH_ID);
			if (TextUtils.isEmpty(pushId)) {
				pushId = pushJsonObj.optString("pushId");
			}
			long currTime = currentTime(pushId);
			// 删除三天前的消息
			long threeDaysAgo = currTime - (1000 * 60 * 60 * 72);
			// Compares against the date column in milliseconds. Deleting before each insert keeps
			// the table to roughly the last three days.
			int deleteCount = db.delete("push", "date" + "<" + threeDaysAgo, null);
			logger.d("delete count:" + deleteCount);
			String jsonstr = pushJsonObj.toString();
			ContentValues values = new ContentValues();
			values.put("date", currTime);
			values.put("md5", Md5Util.md5(jsonstr));
			// When there is no push id, stores the current millis as text so the column is filled.
			// Lookups for such messages go through md5 instead.
			values.put("push_id", (TextUtils.isEmpty(pushId) ? (System.currentTimeMillis() + "") : pushId));
			long id = db.insert("push", null, values);
			// A missing push id is also reported as a monitoring event, after the row is inserted.
			if (TextUtils.isEmpty(pushId)) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type", "pushID is empty");
				AppMonitorAgaent.trackEvent(PushConstants.EVENT_PUSH_ERROR, map);
			}
			logger.d("[" + id + "]has insert one push message：" + "[" + jsonstr + "]-[" + pushId + "]");
		} catch (Exception e) {
			logger.e("insert push message error", e);
		}
	}

	private long currentTime(String pushId) {
		return System.currentTimeMillis();
	}

	private static class DbHelper extends SQLiteOpenHelper {
		private static final String CREATE_TABLE = "create table push"
				+ "(_id integer primary key,push_id text,content text,md5 text,date integer)";

		public DbHelper(Context context) {
			super(context.getApplicationContext(), PushConstants.DATABASE_NAME, null, PushConstants.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}

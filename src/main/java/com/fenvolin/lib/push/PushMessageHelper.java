/*
 * Keeps a small SQLite table of received pushes so a repeated message can be detected. A push is
 * identified by its push id, read from PushConstants.PUSH_ID or else "pushId", or by the MD5 of
 * its JSON text when neither is present. hasReceived only queries the table, and savePushMessage
 * first deletes rows older than three days and then inserts one row. Both methods catch every
 * exception and log it, so a database failure reads as "not received" and the row is silently not
 * saved.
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

/**
 * 为了判断重复消息引入的消息库
 */

class PushMessageHelper {

    private static final Logger logger = LoggerFactory.getLogger(PushConstants.TAG);
    /**
     * Static and reassigned by the constructor. Because getInstance builds the object only once,
     * these are set a single time from the first caller's context.
     */
    private static SQLiteOpenHelper mDBHelper;
    private static Context mContext;

    private static final int MAX_DAY_COUNT = 3;

    private static PushMessageHelper mInstance;

    private PushMessageHelper(Context context) {
        mDBHelper = new PushDatabaseOpenHelper(context);
        mContext = context.getApplicationContext();
    }

    /**
     * The synchronized lazy singleton makes sure only one open helper is created even if several
     * threads call this first.
     */
    public synchronized static PushMessageHelper getInstance(Context context){
        if(mInstance == null){
            mInstance = new PushMessageHelper(context);
        }
        return mInstance;
    }

    /**
     * 检查是否有收到过该条推送
     * @param context
     * @param pushJsonObj
     * @return
     */
    boolean hasReceived(Context context, JSONObject pushJsonObj){
        boolean isHasReceived = false;
        try {
            SQLiteDatabase sqLiteDatabase = mDBHelper.getReadableDatabase();
            String pushID = pushJsonObj.optString(PushConstants.PUSH_ID);
            if(TextUtils.isEmpty(pushID)){
                pushID = pushJsonObj.optString("pushId");
            }
            String selection;
            String[] selectionArgs;
            if(!TextUtils.isEmpty(pushID)){
                selection = "push_id=?";
                selectionArgs = new String[]{pushID};
            }else{
                selection = "md5=?";
                selectionArgs = new String[]{Md5Util.md5(pushJsonObj.toString())};
            }

            // Only the _id column is requested, because the method only needs to know whether a
            // row exists.
            Cursor cursor = sqLiteDatabase.query("push", new String[]{"_id"}, selection, selectionArgs, null, null, null, null);

            if(cursor != null){
                if(cursor.getCount()>0) {isHasReceived = true;}

                logger.d("push["+pushID+"] message count:" + cursor.getCount());
                cursor.close();
            }
        }catch (Exception e){
            logger.e("check has received error", e);
        }
        return isHasReceived;
    }


    void savePushMessage(Context context, JSONObject jsonObject){
        try{
            SQLiteDatabase sqliteDatabase = mDBHelper.getWritableDatabase();
            String pushId = jsonObject.optString(PushConstants.PUSH_ID);
            if(TextUtils.isEmpty(pushId)){
                pushId = jsonObject.optString("pushId");
            }
            long pushTimeStamp = getPushTimestamp(pushId);
            // Three days is 3*24*60*60*1000 = 259,200,000 ms, which fits in an int. Rows whose
            // date is earlier than now minus that value are deleted before each insert.
            long timeStamp = pushTimeStamp - MAX_DAY_COUNT*24*60*60*1000;
            

            int deleteCount = sqliteDatabase.delete("push","date<"+timeStamp,null);
            logger.d("delete count:"+deleteCount);
            String content = jsonObject.toString();
            ContentValues values = new ContentValues();
            values.put("date", pushTimeStamp);
            values.put("md5", Md5Util.md5(content));
            // When the push has no id, the current time is stored as its push_id. A later check of
            // the same push has no id either, so it finds the row through the md5 column.
            values.put("push_id",TextUtils.isEmpty(pushId) ? System.currentTimeMillis() + "" : pushId);
            long id = sqliteDatabase.insert("push", null, values);
            // The missing-id event is reported after the insert, so the row is kept either way.
            if(TextUtils.isEmpty(pushId)){
                Map<String,String> params = new HashMap<>();
                params.put("type","pushID is empty");
                AppMonitorAgaent.trackEvent(PushConstants.EVENT_PUSH_ERROR,params);
            }
            logger.d("[" + id + "]has insert one push message：[" + content + "]-[" + pushId + "]");

        }catch (Exception e){
            logger.e("insert push message error", e);
        }
    }

    private long getPushTimestamp(String pushID) {
        // Returns the device's current time whatever the id is, so the stored date is when the
        // push was saved.
        return System.currentTimeMillis();
    }

    private static class PushDatabaseOpenHelper extends SQLiteOpenHelper{

        public PushDatabaseOpenHelper(Context context) {
            super(context.getApplicationContext(), PushConstants.DATABASE_NAME, null, PushConstants.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Rows are looked up by push_id or md5, and date drives the three-day cleanup.
            db.execSQL("create table push(_id integer primary key,push_id text,content text,md5 text,date integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}

/*
 * Opens one shared SQLite database for the app and offers key/value reads and writes on any table
 * shaped as (id, data). Callers pass the table name with each call. The helper creates the three
 * fixed tables from SQL held by their utility classes, and it keeps the connection open between
 * calls, closing only cursors.
 */
package cn.privatra.app.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.privatra.app.App;
import cn.privatra.app.order.util.DBGroupCourseRemindUtils;

/**
 * 本地数据库（单例）<br/>
 * 表：tb_cache（DBCacheUtils）、tb_user_data（DBUserUtils）、group_course_order_remind（DBGroupCourseRemindUtils），
 * 以及 IMDBUtils 按用户创建的 IM 消息表。tb_cache / tb_user_data 结构为 (id text primary key, data text)。
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "privatra.db";
    private static final int DB_VERSION = 1;

    private static final String COL_ID = "id";
    private static final String COL_DATA = "data";

    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBHelper getInstance() {
        if (instance == null) {
            // Built with the application object as its context, so the singleton holds no
            // activity.
            instance = new DBHelper(App.getInstance());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBCacheUtils.SQL_CREATE_TABLE);
        db.execSQL(DBUserUtils.SQL_CREATE_TABLE);
        db.execSQL(DBGroupCourseRemindUtils.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema; every table is created with "if not exists".
        onCreate(db);
    }

    /**
     * 读取 (id, data) 表中 id 对应的 data，没有时返回 null
     */
    public String getData(String id, String tableName) {
        // A null id returns null without opening the database.
        if (id == null) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(tableName, new String[]{COL_DATA}, COL_ID + " = ?", new String[]{id}, null, null, null);
        try {
            // Only the first matching row is read; index 0 is the data column, the only one
            // requested.
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            close(db, cursor);
        }
    }

    /**
     * 保存 (id, data)，id 已存在时覆盖
     */
    public void saveOrUpdate(String id, String data, String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_ID, id);
        values.put(COL_DATA, data);
        // CONFLICT_REPLACE deletes the row with the same id and inserts the new one, so the insert
        // works as an upsert on the id key.
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close(db, null);
    }

    /**
     * 用完查询后调用：关闭 cursor。数据库连接由本单例共用（IM、缓存、提醒等多处同时使用），
     * 因此保持打开，不在这里关闭。
     */
    public static void close(SQLiteDatabase db, Cursor cursor) {
        // Null or already-closed cursors are skipped, so calling this twice is harmless.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}

/*
 * Per-user string store in tb_user_data, built like the general cache but creating its table
 * lazily. Every read or write is posted to this class's own Handler, and the first task to run
 * checks sqlite_master and creates the table if it is missing, before touching it. Results of
 * reads come back through a GetDbData callback on the handler's thread.
 */
package cn.privatra.app.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

/**
 * 该类用于存取和用户相关的本地缓存
 *
 */
public class DBUserUtils {
    public static final String SQL_CREATE_TABLE = " create table if not exists tb_user_data(id text primary key , data text )  ";
    private static final String TABLE_NAME = "tb_user_data";
    /**
     * Static and never reset, so the table check runs at most once per process.
     */
    private static boolean checkedTable = false;

    /**
     * A separate Handler from DBCacheUtils, so ordering is guaranteed only among calls to this
     * class.
     */
    public static Handler mHandler = new Handler();

    private static DBHelper getHelper() {
        return DBHelper.getInstance();
    }

    /**
     * 获取用户缓存数据
     *
     * @param userId 用户标识码
     */
    public static void getData(final String userId, final GetDbData callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both entry points run this check first, so whichever task runs first creates the
                // table.
                if (!checkedTable) {
                    checkTableExist();
                }
                String s = getHelper().getData(userId, TABLE_NAME);
                callBack.getData(s);
            }
        });

    }

    /**
     * 保存用户相关的数据
     *
     * @param userId  用户标识码
     * @param content 要保存的内容
     */
    public static void saveOrUpdateData(final String userId, final String content) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!checkedTable) {
                    checkTableExist();
                }
                getHelper().saveOrUpdate(userId, content, TABLE_NAME);
            }
        });
    }

    private static void checkTableExist() {
        if (checkedTable) {
            return;
        }
        // The flag is set before the query, so if the query or the create statement throws, the
        // check is not repeated later.
        checkedTable = true;
        SQLiteDatabase db = getHelper().getWritableDatabase();
        if (!isTableExists(db)) {
            db.execSQL(SQL_CREATE_TABLE);
        }
    }

    private static boolean isTableExists(SQLiteDatabase db) {
        // Counts rows in sqlite_master with bound parameters for the type and the table name.
        String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{"table", TABLE_NAME});
        try {
            // A cursor with no rows is treated as the table not existing.
            if (!cursor.moveToFirst()) {
                return false;
            }
            int count = cursor.getInt(0);
            return count > 0;
        } finally {
            // Closing in finally releases the cursor on both return paths and when reading throws.
            cursor.close();
        }
    }
}

/*
 * String key-value cache stored in tb_cache through the shared DBHelper instance. Both saves and
 * reads are posted to one static Handler, so they run in the order they were called, on that
 * handler's thread, and reads return their result through a GetDbData callback instead of a return
 * value.
 */
package cn.privatra.app.common.db;

import android.os.Handler;

/**
 * 数据缓存类<br/>
 * 通过此类存取缓存数据
 *
 */
public class DBCacheUtils {
    /**
     * The id column is the primary key, so each cache id holds one row.
     */
    public static final String SQL_CREATE_TABLE = " create table if not exists tb_cache(id text primary key , data text )  ";
    private static final String TABLE_NAME = "tb_cache";

    /**
     * The Handler binds to the looper of the thread that first loads this class, and every
     * database call below runs on that thread.
     */
    public static Handler mHandler = new Handler();

    private static DBHelper getHelper() {
        return DBHelper.getInstance();
    }

    /**
     * 保存缓存
     *
     * @param id   缓存id的名称
     * @param data 缓存的内容
     */
    public static void saveData(final String id, final String data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getHelper().saveOrUpdate(id, data, TABLE_NAME);
            }
        });
    }

    /**
     * 获取缓存
     *
     * @param id      缓存id的名称
     * @param getData 缓存取出时的回调接口
     */
    public static void getData(final String id, final GetDbData getData) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback runs on the handler's thread with whatever DBHelper returns for
                // this id.
                getData.getData(getHelper().getData(id, TABLE_NAME));
            }
        });
    }
}

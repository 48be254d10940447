/*
 * Stores the IM sync key in shared preferences, keyed per user and per dev or production mode,
 * through one shared handler instance.
 */
package cn.privatra.app.im.tools;

import cn.privatra.app.common.util.SPUtils;

/**
 * IM SYNC KEY 本地存储类
 */
public class SyncKeyHandler implements com.beetle.im.SyncKeyHandler {
    private final String SP_KEY = "sync_key";

    private static SyncKeyHandler sInstance;
    private long userId;
    private boolean isDev;

    private SyncKeyHandler() { }

    /**
     * Each call overwrites userId and isDev on the shared instance, so every holder reads and
     * writes under the most recently given account and mode.
     */
    public static SyncKeyHandler getInstance(long userId, boolean isDev) {
        if (sInstance == null) {
            sInstance = new SyncKeyHandler();
        }
        sInstance.userId = userId;
        sInstance.isDev = isDev;
        return sInstance;
    }

    @Override
    public long getSyncKey() {
        // The preference key joins the prefix, the user id and the mode. For example, userId 42
        // with isDev true gives "sync_key42true". The result is 0 when nothing has been stored.
        return SPUtils.getInstance().getLong(SP_KEY + userId + isDev, 0L);
    }

    @Override
    public void saveSyncKey(long syncKey) {
        SPUtils.getInstance().putLong(SP_KEY + userId + isDev, syncKey);
    }
}

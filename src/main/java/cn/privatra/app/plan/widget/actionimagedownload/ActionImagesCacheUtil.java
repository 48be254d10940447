/*
 * Serves as the image cache for Volley's ImageLoader, storing each bitmap as a PNG file in a
 * DiskLruCache. Each action gets its own directory. Every lookup key is first hashed with MD5, so
 * any string the loader builds maps to a fixed file-safe entry name. The constructor opens the
 * cache and, through getDiskCacheDir, records the directory path that getDiskCachePath later
 * reports. Entries hold one value each, and the total size is capped at 20 MB.
 */
package cn.privatra.app.plan.widget.actionimagedownload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import cn.privatra.app.App;
import cn.privatra.app.common.util.MD5Utils;
import cn.privatra.app.common.util.network.volleyimagecache.DiskLruCache;
import cn.privatra.app.plan.model.ItemAction;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActionImagesCacheUtil implements ImageLoader.ImageCache {
    private final int DISK_MAX_SIZE = 20 * 1024 * 1024; // 磁盘IO缓存的最大内存（图片写入到磁盘缓存）

    private DiskLruCache mDiskLruCache;
    private ItemAction mAction;
    private String mCacheDirPath;

    /**
     * Throws when the cache directory cannot be opened. The app's versionCode is passed to the
     * cache as its version.
     */
    public ActionImagesCacheUtil(ItemAction action) throws IOException {
        mAction = action;
        this.mDiskLruCache = DiskLruCache.open(getDiskCacheDir(), getAppVersion(App.getInstance()), 1, DISK_MAX_SIZE);
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        String key = MD5Utils.md5(url);
        try {
            // A first snapshot is taken only to test that the entry exists. Its stream is closed
            // before a second snapshot is read for decoding.
            DiskLruCache.Snapshot probe = mDiskLruCache.get(key);
            if (probe != null) {
                probe.getInputStream(0).close();
                DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
                if (snapShot != null) {
                    InputStream is = snapShot.getInputStream(0);
                    // The snapshot stream is closed after decoding; decodeStream returns null on
                    // undecodable data, which callers treat as a miss.
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                }
                return bitmap;
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        String key = MD5Utils.md5(url);
        try {
            if (mDiskLruCache.get(key) == null) {
                DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                if (editor != null) {
                    OutputStream outputStream = editor.newOutputStream(0);
                    // PNG is lossless, so the quality argument of 100 has no effect. A failed
                    // compress aborts the edit, which leaves no partial entry.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                        editor.commit();
                    } else {
                        editor.abort();
                    }
                }
                // Flushes the journal after every attempted write, including aborted ones.
                mDiskLruCache.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得硬盘缓存的路径，尝试用外部存储，如果外部存储没有挂载上，就用内部存储
     */
    public File getDiskCacheDir() {
        Context context = App.getInstance();
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir() != null) {
                cachePath = context.getExternalCacheDir().getPath();
            } else {
                cachePath = context.getCacheDir().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        mCacheDirPath = cachePath + File.separator + "Actions" + File.separator + "id_" + mAction.id;
        return new File(mCacheDirPath);
    }

    public String getDiskCachePath() {
        return mCacheDirPath;
    }

    /**
     * 应用版本号改变后会重新缓存
     */
    public int getAppVersion(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 1;
        }
    }
}

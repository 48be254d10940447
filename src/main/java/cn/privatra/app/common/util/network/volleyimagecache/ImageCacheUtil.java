/*
 * Serves as Volley's ImageLoader.ImageCache with a memory tier and a disk tier that share one key
 * space, because getBitmap and putBitmap both hash the Volley key with MD5Utils.md5 first. A read
 * goes to disk only on a memory miss and copies any decoded disk hit back into memory. A write
 * always reaches memory, and reaches disk only when getDiskCache can supply a cache. getDiskCache
 * is synchronized and used by both paths, and once an open fails this instance stays memory-only.
 */
package cn.privatra.app.common.util.network.volleyimagecache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import cn.privatra.app.App;
import cn.privatra.app.common.util.MD5Utils;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Volley 图片缓存：内存 LruCache 加磁盘 DiskLruCache 两级缓存
 * <p>
 * 读取时先查内存，再查磁盘（命中后放回内存）；写入时两级都写。磁盘缓存在第一次用到时打开，
 * 位于应用缓存目录下的 volley_images，应用版本变化后清空。
 */
public class ImageCacheUtil implements ImageLoader.ImageCache {
    /**
     * 20 * 1024 * 1024 = 20 MB 磁盘缓存
     */
    private static final int DISK_MAX_SIZE = 20 * 1024 * 1024;
    /**
     * Subdirectory name, created under the context's cache directory in getDiskCache.
     */
    private static final String DISK_CACHE_DIR = "volley_images";

    private final LruCache<String, Bitmap> mMemoryCache;
    /**
     * Null until the first successful open; read and written only inside the synchronized
     * getDiskCache.
     */
    private DiskLruCache mDiskLruCache;
    /**
     * Set only after DiskLruCache.open throws, and never cleared, so a failed open is not retried.
     */
    private boolean mDiskCacheOpenFailed;

    public ImageCacheUtil() {
        // One eighth of the heap the VM may use, counted in KB, e.g. 256 MB max gives 32 MB.
        int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(maxMemoryKb / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in KB to match the maxSize unit given above, e.g. a 100x100 ARGB_8888
                // bitmap is 40000 bytes, which counts as 39.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        // Volley's cache keys hold the URL plus size and scale type; any string is hashed to a
        // valid disk key.
        String key = MD5Utils.md5(url);
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }

        // A null cache here means memory-only mode, so a memory miss is simply a cache miss.
        DiskLruCache diskCache = getDiskCache();
        if (diskCache == null) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key);
            if (snapshot != null) {
                // Index 0 is the only value slot, because the cache is opened with a value count
                // of 1. If the stream cannot be decoded, bitmap stays null and a miss is returned.
                bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0));
                if (bitmap != null) {
                    mMemoryCache.put(key, bitmap);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                // Closing in finally releases the snapshot's stream even when reading throws.
                snapshot.close();
            }
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        String key = MD5Utils.md5(url);
        // Memory is written first, so the bitmap is served from memory even if the disk write
        // below fails.
        mMemoryCache.put(key, bitmap);

        DiskLruCache diskCache = getDiskCache();
        if (diskCache == null) {
            return;
        }
        try {
            DiskLruCache.Editor editor = diskCache.edit(key);
            // null while another write of the same key is in progress; that write is kept.
            if (editor == null) {
                return;
            }
            OutputStream out = editor.newOutputStream(0);
            // PNG keeps transparency; a failed compress is aborted so no partial file is kept.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The stream is closed before commit so the entry's file holds all compressed bytes.
            out.close();
            if (compressed) {
                editor.commit();
            } else {
                editor.abort();
            }
            // Flushing after every put writes the cache journal right away.
            diskCache.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 第一次调用时打开磁盘缓存；打开失败后只用内存缓存
     */
    private synchronized DiskLruCache getDiskCache() {
        // Because the method is synchronized, concurrent first calls open the cache only once.
        if (mDiskLruCache == null && !mDiskCacheOpenFailed) {
            Context context = App.getInstance();
            if (context == null) {
                // The application is not created yet; the next call tries again.
                return null;
            }
            try {
                File dir = new File(context.getCacheDir(), DISK_CACHE_DIR);
                mDiskLruCache = DiskLruCache.open(dir, getAppVersion(context), 1, DISK_MAX_SIZE);
            } catch (IOException e) {
                e.printStackTrace();
                mDiskCacheOpenFailed = true;
            }
        }
        return mDiskLruCache;
    }

    /**
     * 应用版本号，变化后磁盘缓存重建
     */
    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup falls back to version 1.
            return 1;
        }
    }
}

/*
 * Maps a media url to a file path. A url starting with the path separator is treated as a local
 * file and used as is. Any other url maps to a file named by its MD5 inside the directory given to
 * setDir. A single eager instance holds that directory, so setDir must run before any lookup;
 * until then non-local urls resolve to null.
 */
package cn.privatra.app.im.tools;

import android.text.TextUtils;

import cn.privatra.app.common.util.MD5Utils;

import java.io.File;

/**
 * IM 文件缓存：下载的语音等文件按 url 的 MD5 存放在 setDir 指定的目录中
 * <p>
 * 本地录制、尚未上传的语音，其 url 就是本地文件的绝对路径，此时直接使用该文件。
 */
public class FileCache {

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static FileCache sInstance = new FileCache();

    private File mDir;

    public static FileCache getInstance() {
        return sInstance;
    }

    private FileCache() {
    }

    /**
     * 在 IMUtils.initIM 中设置，必须在其他方法之前调用
     */
    public void setDir(File dir) {
        mDir = dir;
        // Missing directories are created, parents included; a null dir clears the directory, and
        // non-local lookups then return null.
        if (mDir != null && !mDir.exists()) {
            mDir.mkdirs();
        }
    }

    public File getDir() {
        return mDir;
    }

    /**
     * 缓存文件名：url 的 MD5
     */
    public String getFileName(String url) {
        // The name is a hash only, with no extension, so the same url always maps to the same
        // file.
        return MD5Utils.md5(url);
    }

    /**
     * 文件存在即视为已缓存
     */
    public boolean isCached(String url) {
        String path = getCachedFilePath(url);
        // A file counts as cached once it exists; a partly written file would also pass this
        // check.
        return path != null && new File(path).exists();
    }

    /**
     * 返回缓存文件的路径；本地文件返回其自身路径；url 为空时返回 null
     */
    public String getCachedFilePath(String url) {
        // The checks run in order: an empty url gives null, a local path returns itself, an unset
        // directory gives null, and anything else gives dir/md5(url). For example, a url beginning
        // with "/" comes back unchanged, while a url beginning with "http" maps to a file in mDir.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (isLocalFile(url)) {
            return url;
        }
        if (mDir == null) {
            return null;
        }
        return new File(mDir, getFileName(url)).getAbsolutePath();
    }

    private boolean isLocalFile(String url) {
        // Only a leading separator ("/" on Android) marks a local path; relative paths and "file:"
        // urls are treated as remote.
        return url.startsWith(File.separator);
    }
}

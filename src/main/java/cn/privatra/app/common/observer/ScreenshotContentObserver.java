/*
 * Watches a media content URI and, on each change, decides whether a screenshot was just saved,
 * then calls the one registered listener. onChange with a URI queries that URI for the display
 * name, file path and capture time. checkIsScreenshot accepts the row only if it was taken less
 * than two seconds ago and its joined path contains one of the screenshot keywords. With no
 * listener set, no query is made. The owner must register this observer with a ContentResolver,
 * and the handler passed in decides which thread the callbacks run on.
 */
package cn.privatra.app.common.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

public class ScreenshotContentObserver extends ContentObserver {

    public static final String TAG = "ScreenshotObserver";

    /**
     * Matched as substrings of the lower-cased path, so "Screenshot_01.png" matches "screenshot";
     * entries must stay lower case to ever match.
     */
    private final String[] KEYWORDS = new String[]{"screenshot", "screenshot", "screen_shot",
            "screen-shot", "screen shot", "screencapture", "screen_capture", "screen-capture",
            "screen capture", "screencap", "screen_cap", "screen-cap", "screen cap"};

    private Context mContext;
    private onScreenshotListener mOnScreenshotListener;

    public ScreenshotContentObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // Returning before the query avoids a content-resolver lookup when nobody would be told.
        if (mOnScreenshotListener == null) {
            return;
        }

        if (checkIsScreenshot(uri)) {
            mOnScreenshotListener.onScreenshot();
        }
    }

    private boolean checkIsScreenshot(Uri uri) {
        Cursor cursor = null;
        try {
            // "limit 1" is appended to the sort order, so at most the single most recently added
            // row comes back, and moveToLast lands on it.
            cursor = mContext.getContentResolver().query(
                    uri,
                    new String[]{
                            MediaStore.Images.ImageColumns.DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.DATE_TAKEN
                    },
                    null, null, "date_added desc limit 1"
            );

            if (cursor == null || !cursor.moveToLast()) {
                return false;
            }

            int displayNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

            // Joining the path and the display name means a keyword in either the folder or the
            // file name is found.
            String path = cursor.getString(dataIndex) + cursor.getString(displayNameIndex);
            long dateTaken = cursor.getLong(dateTakenIndex);

            // DATE_TAKEN is compared in milliseconds: an image taken 1500 ms ago passes, while one
            // taken 2000 ms or more ago is rejected, so changes to older images are ignored.
            if (TextUtils.isEmpty(path) || (System.currentTimeMillis() - dateTaken >= 2000)) {
                return false;
            }

            Log.e(TAG, "checkIsScreenshot: " + path);

            String pathLower = path.toLowerCase();
            for (String keyword : KEYWORDS) {
                if (pathLower.contains(keyword)) {
                    return true;
                }
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    public void setOnScreenshotListener(onScreenshotListener onScreenshotListener) {
        this.mOnScreenshotListener = onScreenshotListener;
    }

    public interface onScreenshotListener {
        void onScreenshot();
    }
}

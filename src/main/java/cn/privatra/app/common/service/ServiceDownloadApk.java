/*
 * Downloads an APK from the URL in the start intent, shows its progress in a notification, and
 * opens the system installer once the file is complete. onHandleIntent creates the channel and
 * builder, then passes the URL, the directory chosen by getCacheDirectory and a file name to
 * OkHttp3Utils.downloadFile. The listener updates the notification only when progress changes. On
 * success it installs and clears the notification; on failure it shows a toast and clears it.
 * mBuilder and mNotifyManager are set in onHandleIntent and must exist before any listener
 * callback runs.
 */
package cn.privatra.app.common.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import cn.privatra.app.App;
import cn.privatra.app.R;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.OkHttp3Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ServiceDownloadApk extends BaseIntentService {

    public static final String INTENT_APK_URL = "intent_apk_url";

    private static final int NOTIFICATION_ID = 0;
    private static final String TAG = "ServiceDownloadApk";

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * Last progress value shown; because it starts at 0, a first report of 0 posts no
     * notification.
     */
    private int mProgress = 0;

    public ServiceDownloadApk() {
        super(ServiceDownloadApk.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0 (API 26). This one is silent and does not vibrate,
        // so repeated progress updates make no noise, and older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("wefitUpdate", "wefitUpdate",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null, null);
            mNotifyManager.createNotificationChannel(channel);
        }

        mBuilder = new NotificationCompat.Builder(ServiceDownloadApk.this, "wefitUpdate")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(getApplicationInfo().labelRes))
                .setAutoCancel(true);

        // The URL extra must be present, since substring is called on it directly. The file name
        // is everything after the last slash, so "a/b/v2.apk" gives "v2.apk", and any query string
        // stays in the name.
        final String downloadLink = intent.getStringExtra(INTENT_APK_URL);
        String fileName = downloadLink.substring(downloadLink.lastIndexOf("/") + 1,
                downloadLink.length());

        OkHttp3Utils.downloadFile(downloadLink, getCacheDirectory(this),
                fileName, new OkHttp3Utils.ProgressListener() {
                    @Override
                    public void onProgress(int progress, long total) {
                        // Repeated reports of the same value are skipped, so at most one
                        // notification update is posted per distinct progress value.
                        if (progress != mProgress) {
                            mProgress = progress;
                            updateProgress(mProgress);
                        }
                    }

                    @Override
                    public void onDone(File file) {
                        installApk(file);
                        // NOTIFICATION_ID is the only id this service posts, so cancelling it
                        // removes the progress entry.
                        mNotifyManager.cancel(NOTIFICATION_ID);
                    }

                    @Override
                    public void onFail(Exception e) {
                        ToastUtils.show(R.string.toast_update_download_fail);
                        mNotifyManager.cancel(NOTIFICATION_ID);
                    }
                });
    }

    private void updateProgress(int progress) {
        // Progress is drawn against a fixed maximum of 100, so the value is treated as a
        // percentage; the text resource receives it as a string argument.
        mBuilder.setContentText(getString(R.string.txt_update_dialog_notifier, String.valueOf(progress)))
                .setProgress(100, progress, false);

        // The content intent wraps an empty Intent with no target component.
        PendingIntent backToMainPendingIntent = PendingIntent.getActivity(this,
                NOTIFICATION_ID, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
        mBuilder.setContentIntent(backToMainPendingIntent);

        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // make the downloaded file readable by the installer
        try {
            // chmod runs in a separate process that is not waited for, so it may still be running
            // when the installer starts. An IOException from starting it is printed and the
            // install goes ahead.
            String[] command = {"chmod", "644", file.toString()};
            new ProcessBuilder(command).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Above Android 6.0 (API 23), the file is shared through a FileProvider with authority
        // "<package>.provider" and temporary read permission, because file URIs passed to other
        // apps fail from Android 7.0. Older versions get a plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri uri = FileProvider.getUriForFile(App.getInstance(), App.getInstance()
                    .getApplicationInfo().packageName + ".provider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        // The installer is started only if some activity can handle the intent; with none, nothing
        // happens and no message is shown.
        if (list.size() > 0) {
            startActivity(intent);
        }
    }

    public static File getCacheDirectory(Context context) {
        File appCacheDir = null;
        // The external cache is used only when storage is mounted and write permission is granted.
        // Otherwise, or if getExternalCacheDir returns null, the internal cache directory is used.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && hasExternalStoragePermission(context)) {
            appCacheDir = context.getExternalCacheDir();
        }

        if(appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }

        return appCacheDir;
    }

    private static boolean hasExternalStoragePermission(Context context) {
        int perm = context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED, so any denial returns false.
        return perm == 0;
    }
}

/*
 * Runs as a foreground service that posts the device's latest location fix to the server at most
 * once every 20 seconds. startService and stopService toggle sharing in LocationUtils and start or
 * stop the service. onStartCommand registers as a location listener, shows an ongoing notification
 * and starts a Handler loop that compares the fix time from onGetLocation with the last upload
 * time. onDestroy posts to the server and tears everything down, and the static isRunning flag is
 * true between onStartCommand and onDestroy.
 */
package cn.privatra.app.crm.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.ActivityPushMessageTransitional;
import cn.privatra.app.common.service.BaseService;
import cn.privatra.app.common.util.location.LocationUtils;
import cn.privatra.app.common.util.location.OnLocationListener;
import cn.privatra.app.common.util.network.VolleyUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMembershipLocation extends BaseService implements OnLocationListener {

    private NotificationManager mNotificationManager;
    private LocationUtils mLocationUtils;
    private static boolean isRunning;
    /**
     * The time of the last successful upload in milliseconds. It is 0 until the first upload, so
     * the first check passes its 20-second test.
     */
    private long mLastUploadTime;
    /**
     * The time of the latest location fix; an upload happens only when this is newer than
     * mLastUploadTime.
     */
    private long mUpdateTime;
    private RequestQueue mQueue;
    private double mLng;
    private double mLat;
    private final int MSG_UPLOAD_LOCATION = 101;
    private final String VOLLEY_TAG = "updateLocation";

    public static void startService(Context context) {
        LocationUtils.getInstance().setShareLocation(true);
        Intent intent = new Intent(context, ServiceMembershipLocation.class);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        LocationUtils.getInstance().setShareLocation(false);
        Intent intent = new Intent(context, ServiceMembershipLocation.class);
        context.stopService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        mQueue = App.getInstance().getRequestQueue();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mLocationUtils = LocationUtils.getInstance();
        mLocationUtils.addMapListener(this);
        mLocationUtils.setLocOption(true);
        mLocationUtils.updateLocation();
        showNotification();
        // The first check runs one second after start; while no fix has arrived, checks repeat
        // every 10 seconds.
        mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_LOCATION, 1000);
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPLOAD_LOCATION) {

                // Clears any other queued check so at most one stays pending, because
                // onStartCommand, this handler and both upload callbacks can each queue one.
                removeMessages(MSG_UPLOAD_LOCATION);
                if (!checkHasLocationPermission()) {
                    // Calls the static stopService with this service as the Context, which also
                    // turns off sharing in LocationUtils.
                    stopService(ServiceMembershipLocation.this);
                } else if (mLastUploadTime <= System.currentTimeMillis() - 20000 && mUpdateTime > mLastUploadTime) {
                    // No check is queued here; the request's success or error callback queues the
                    // next one, so the loop pauses while the request is in flight.
                    uploadLocationToService();
                } else {
                    sendEmptyMessageDelayed(MSG_UPLOAD_LOCATION, 10000);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        sendOfflineToServer();
        mHandler.removeMessages(MSG_UPLOAD_LOCATION);
        // Cancelling by tag keeps pending uploads from delivering callbacks that would queue a
        // check after the Handler was cleared.
        mQueue.cancelAll(VOLLEY_TAG);
        mLocationUtils.setLocOption(false);
        mLocationUtils.removeMapListener(this);
        isRunning = false;
        stopForeground(true);
        super.onDestroy();
    }

    private void showNotification() {
        JSONObject data = new JSONObject();
        try {
            data.put("type", "membershipLocation");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same id serves as the PendingIntent's message id and the foreground notification id.
        int messageId = 36243;
        PendingIntent pendingIntent = ActivityPushMessageTransitional.getTransitionalPendingIntent(this, data.toString(), messageId);

        int sdkVersion = Build.VERSION.SDK_INT;

        String channelId = "wefitLocation";
        if (sdkVersion >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(false)
                .setTicker(getString(R.string.txt_membership_location_notification_ticker))
                .setContentTitle(getString(R.string.txt_membership_location_notification_title))
                .setContentText(getString(R.string.txt_membership_location_notification_content))
                .setContentIntent(pendingIntent)
                .build();

        // These flags keep the notification from being swiped away or cleared while the service
        // runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        startForeground(messageId, notification);
    }

    private boolean checkHasLocationPermission() {
        int sdkInt = Build.VERSION.SDK_INT;
        // Before Android M, permissions are granted at install, so the check always passes there.
        return sdkInt < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void uploadLocationToService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // x carries the longitude and y the latitude of the last fix.
        params.put("x", String.valueOf(mLng));
        params.put("y", String.valueOf(mLat));

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/maintain/set-gps", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mLastUploadTime = System.currentTimeMillis();
                mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_LOCATION, 20000);
            }

            @Override
            public void onError(VolleyError error) {
                // A failed upload retries after 10 seconds instead of 20 and leaves
                // mLastUploadTime unchanged.
                mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_LOCATION, 10000);
            }
        }, VOLLEY_TAG);
    }

    public void sendOfflineToServer() {
        String url = Constant.ROOT_URL + "app/club/membership/maintain/on-gps";

        VolleyUtils.post(mQueue, url, null, null);
    }

    @Override
    public void onGetLocation(BDLocation location) {
        mLng = location.getLongitude();
        mLat = location.getLatitude();
        mUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void onGetLocationFail() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isRunning() {
        return isRunning;
    }
}

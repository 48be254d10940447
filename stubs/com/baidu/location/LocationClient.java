// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), written from this
// project's caller LocationUtils. There is no positioning hardware behind it: where the device is
// comes from Java system properties, read afresh for every fix:
//   location.latitude   latitude in degrees (bd09ll), e.g. -Dlocation.latitude=31.2304
//   location.longitude  longitude in degrees (bd09ll), e.g. -Dlocation.longitude=121.4737
//   location.address    full address text (BDLocation.getAddrStr)
//   location.country, location.province, location.city, location.district, location.street
//                       address parts, e.g. -Dlocation.city=上海市
// The address parts are reported only when the option asks for an address. Without a valid
// latitude and longitude the client reports "no fix": a BDLocation whose type is
// BDLocation.TypeServerError and whose latitude and longitude are Double.MIN_VALUE.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers fixes to its registered listeners on the main looper: one when started, one for each
 * requestLocation() while started, and one every scan span (when the span is 1000 ms or more) until
 * stopped.
 */
public class LocationClient {

    public static final String PROP_LATITUDE = "location.latitude";
    public static final String PROP_LONGITUDE = "location.longitude";
    public static final String PROP_ADDRESS = "location.address";
    public static final String PROP_COUNTRY = "location.country";
    public static final String PROP_PROVINCE = "location.province";
    public static final String PROP_CITY = "location.city";
    public static final String PROP_DISTRICT = "location.district";
    public static final String PROP_STREET = "location.street";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;

    private final Runnable mDeliver = new Runnable() {
        @Override
        public void run() {
            deliver();
        }
    };

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            deliver();
            scheduleRepeat();
        }
    };

    public LocationClient(Context context) {
        // The context is stored but never read in this stub.
        mContext = context;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option == null ? new LocationClientOption() : option.copy();
        if (mStarted) {
            // A new span replaces the running schedule.
            mHandler.removeCallbacks(mRepeat);
            scheduleRepeat();
        }
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mHandler.post(mDeliver);
        scheduleRepeat();
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mDeliver);
        mHandler.removeCallbacks(mRepeat);
    }

    /** Asks for one more fix; ignored while the client is not started. */
    public void requestLocation() {
        if (mStarted) {
            mHandler.post(mDeliver);
        }
    }

    public String getVersion() {
        // A fixed string here, whereas the Baidu SDK returns its own version number.
        return "stand-in";
    }

    private void scheduleRepeat() {
        if (mOption.mScanSpan >= 1000) {
            mHandler.postDelayed(mRepeat, mOption.mScanSpan);
        }
    }

    private void deliver() {
        if (!mStarted) {
            return;
        }
        BDLocation location = readLocation();
        for (BDAbstractLocationListener listener : mListeners) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation readLocation() {
        double latitude;
        double longitude;
        try {
            // Coordinates are reported as the properties give them, whatever coordinate type the
            // option names, while the Baidu SDK returns fixes in the requested system such as
            // gcj02 or bd09ll.
            latitude = Double.parseDouble(System.getProperty(PROP_LATITUDE, "").trim());
            longitude = Double.parseDouble(System.getProperty(PROP_LONGITUDE, "").trim());
        } catch (NumberFormatException e) {
            return BDLocation.noFix();
        }
        if (Double.isNaN(latitude) || Double.isNaN(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            return BDLocation.noFix();
        }
        if (!mOption.mIsNeedAddress) {
            return new BDLocation(latitude, longitude, null, null, null, null, null, null);
        }
        return new BDLocation(latitude, longitude,
                System.getProperty(PROP_ADDRESS),
                System.getProperty(PROP_COUNTRY),
                System.getProperty(PROP_PROVINCE),
                System.getProperty(PROP_CITY),
                System.getProperty(PROP_DISTRICT),
                System.getProperty(PROP_STREET));
    }
}

// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location), written from
// this project's caller LocationUtils.setLocOption. Holds the request settings for LocationClient.
package com.baidu.location;

/**
 * Settings of a {@link LocationClient}. The stand-in acts on the scan span (repeat interval) and on
 * whether address parts are wanted; the other settings are kept only.
 */
public class LocationClientOption {

    public enum LocationMode {
        /**
         * Only Hight_Accuracy exists here, while the Baidu SDK's LocationMode also has
         * Battery_Saving and Device_Sensors.
         */
        Hight_Accuracy
    }

    LocationMode mLocationMode = LocationMode.Hight_Accuracy;
    String mCoorType = "gcj02";
    int mScanSpan;
    boolean mIsNeedAddress;
    boolean mOpenGps;
    boolean mLocationNotify;
    boolean mIsNeedLocationDescribe;
    boolean mIgnoreCacheException;
    boolean mNeedDeviceDirect;

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    /** Repeat interval in ms; below 1000 each start or request gives a single fix. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        mIsNeedAddress = isNeedAddress;
    }

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
        mLocationNotify = locationNotify;
    }

    public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
        mIsNeedLocationDescribe = isNeedLocationDescribe;
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
        mIgnoreCacheException = ignoreCacheException;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        mNeedDeviceDirect = needDeviceDirect;
    }

    LocationClientOption copy() {
        LocationClientOption option = new LocationClientOption();
        option.mLocationMode = mLocationMode;
        option.mCoorType = mCoorType;
        option.mScanSpan = mScanSpan;
        option.mIsNeedAddress = mIsNeedAddress;
        option.mOpenGps = mOpenGps;
        option.mLocationNotify = mLocationNotify;
        option.mIsNeedLocationDescribe = mIsNeedLocationDescribe;
        option.mIgnoreCacheException = mIgnoreCacheException;
        option.mNeedDeviceDirect = mNeedDeviceDirect;
        return option;
    }
}

// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location), written from this
// project's callers (LocationUtils, SPUtils, ActivityGymChooseCity, ActivityMembershipLocation,
// ServiceMembershipLocation). One location result as the stand-in LocationClient reports it.
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One location result. A result without a fix carries {@link #TypeServerError} as its type and
 * Double.MIN_VALUE as latitude and longitude, which is what LocationUtils tests for.
 */
public class BDLocation {

    /** Type of a result for which no position could be found. */
    public static final int TypeServerError = 2;

    /** Type of a result that holds a position. */
    static final int TYPE_FIX = 1;

    private final int mLocType;
    private final double mLatitude;
    private final double mLongitude;
    private final String mTime;
    private final String mAddrStr;
    private final String mCountry;
    private final String mProvince;
    private final String mCity;
    private final String mDistrict;
    private final String mStreet;

    /**
     * A result holding a position; the address parts may be null.
     */
    public BDLocation(double latitude, double longitude, String addrStr, String country,
                      String province, String city, String district, String street) {
        this(TYPE_FIX, latitude, longitude, addrStr, country, province, city, district, street);
    }

    private BDLocation(int locType, double latitude, double longitude, String addrStr, String country,
                       String province, String city, String district, String street) {
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
        // The time is taken when the object is built, that is when the stub delivers it, not from
        // any positioning source.
        mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        mAddrStr = addrStr;
        mCountry = country;
        mProvince = province;
        mCity = city;
        mDistrict = district;
        mStreet = street;
    }

    /** The result reported when no position is known. */
    static BDLocation noFix() {
        // TypeServerError is 2 here but 167 in the Baidu SDK, and fixed results carry 1 rather
        // than an SDK code such as 61 or 161.
        return new BDLocation(TypeServerError, Double.MIN_VALUE, Double.MIN_VALUE,
                null, null, null, null, null, null);
    }

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Time of the fix, "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return mTime;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public String getStreet() {
        return mStreet;
    }

    /** The stand-in has no cell towers, so the cell never changes. */
    public boolean isCellChangeFlag() {
        return false;
    }
}

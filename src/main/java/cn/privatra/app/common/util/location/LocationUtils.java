/*
 * Wraps one shared location client. The lazily built singleton configures it, updateLocation
 * starts it on first use and asks for a fresh fix after that, and the inner listener receives each
 * result. Each successful result is saved through SPUtils and passed to every registered
 * OnLocationListener. Callers register with addMapListener before calling updateLocation and
 * unregister with removeMapListener. getDistance is a standalone static helper, and the
 * share-location flag is a boolean stored in SPUtils for each user and club.
 */
package cn.privatra.app.common.util.location;

import android.content.Context;
import android.util.Log;

import cn.privatra.app.App;
import cn.privatra.app.club.model.ItemClubRole;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度地理位置工具类
 */
public class LocationUtils {
	/**
	 * Created on the first getInstance call and kept for the life of the process; later calls
	 * return the same object.
	 */
	private static LocationUtils sInstance;

	private LocationClient mClient;

	/**
	 * A single listener object, so start and stop register and unregister the same instance with
	 * the client.
	 */
	private LocationListener mReceiveLocation;

	/**
	 * Allows duplicates and null entries. A listener added twice is called twice per result, and
	 * nulls are skipped during dispatch.
	 */
	private List<OnLocationListener> mOnLocationListeners;

	private final Object objLock = new Object();

	private LocationUtils(Context context) {
		synchronized (objLock) {
			if (mClient == null) {
				mReceiveLocation = new LocationListener();
				mClient = new LocationClient(context);
				// Starts with GPS off and a scan span of 0. setLocOption(true) switches to GPS
				// with a 15000 ms interval.
				setLocOption(false);

				mOnLocationListeners = new ArrayList<>();
			}
		}
	}

	public static LocationUtils getInstance() {
		if (sInstance == null) {
			// Built from the application object, so the client is not tied to a shorter-lived
			// context.
			sInstance = new LocationUtils(App.getInstance());
		}
		return sInstance;
	}

	/**
	 * 定位设置
	 */
	public void setLocOption(boolean openGps) {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，设置定位模式，默认高精度
		option.setCoorType("bd09ll");//可选，设置返回经纬度坐标类型，默认gcj02
		option.setScanSpan(openGps ? 15000 : 0); //可选，设置发起定位请求的间隔，int类型，单位ms
		option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
		option.setOpenGps(openGps);//可选，默认false,设置是否使用gps
		option.setLocationNotify(false);//可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果
		option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
		option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
		option.setNeedDeviceDirect(false);//可选，设置是否需要设备方向结果
		// Replaces the client's options as a whole, so every setting above is rewritten on each
		// call.
		mClient.setLocOption(option);
	}

	/***
	 * 开启定位服务
	 */
	private void start() {
		synchronized (objLock) {
			// The isStarted guard keeps the listener from being registered twice on a running
			// client. Registration happens before start so the listener is in place when results
			// begin.
			if (mClient != null && !mClient.isStarted()) {
				mClient.registerLocationListener(mReceiveLocation);
				mClient.start();
			}
		}
	}

	/***
	 * 停止定位服务
	 */
	private void stop() {
		synchronized (objLock) {
			if (mClient != null && mClient.isStarted()) {
				mClient.unRegisterLocationListener(mReceiveLocation);
				mClient.stop();
			}
		}
	}

	/**
	 * 获取两点间距离
	 */
	public static double getDistance(LatLng start, LatLng end) {
		// Returns -1 for a null point or a failed conversion, so a negative result means no
		// distance could be computed.
		if (start == null || end == null) {
			return -1;
		}
		Point startPoint = CoordUtil.ll2point(start);
		Point endPoint = CoordUtil.ll2point(end);
		if (startPoint == null || endPoint == null) {
			return -1;
		} else {
			return CoordUtil.getDistance(startPoint, endPoint);
		}
	}

	/**
	 * 请求更新位置
	 */
	public void updateLocation() {
		// The first call only starts the client; requestLocation is sent only once the client is
		// already running.
		if (mClient != null) {
			if (!mClient.isStarted()) {
				start();
			} else {
				mClient.requestLocation();
			}
		}
	}

	public void addMapListener(OnLocationListener listener) {
		mOnLocationListeners.add(listener);
	}

	public void removeMapListener(OnLocationListener listener) {
		mOnLocationListeners.remove(listener);
	}

	/**
	 * Non-static, so it can reach the listener list and the client used for logging.
	 */
	public class LocationListener extends BDAbstractLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Treated as a failure: a null result, a server-error type, or a latitude equal to
			// Double.MIN_VALUE. Nothing is saved, and each listener gets onGetLocationFail.
			if (location == null || location.getLocType() == BDLocation.TypeServerError ||
					(location.getLatitude() == Double.MIN_VALUE &&
							location.getLatitude() == Double.MIN_VALUE)) {
				Log.e("LocationUtils", "获取地址失败");
				for (OnLocationListener listener : mOnLocationListeners) {
					if (listener != null) {
						listener.onGetLocationFail();
					}
				}
				return;
			}
			// 保存地址到本地
			SPUtils.getInstance().saveLocation(location);
			// The location is persisted before listeners are notified and logged after them.
			for (OnLocationListener listener : mOnLocationListeners) {
				if (listener != null) {
					listener.onGetLocation(location);
				}
			}
			Log.i("LocationUtils", "time : " + location.getTime()
					+ "\nlatitude : " + location.getLatitude()
					+ "\nlongitude : " + location.getLongitude()
					+ "\naddress : " + location.getAddrStr()
					+ "\nsdk version : " + mClient.getVersion()
					+ "\nisCellChangeFlag : " + location.isCellChangeFlag());
		}
	}

	/**
	 * Share Location Setting
	 */
	private final String SP_SHARE_LOCATION = "sp_membership_location_share";

	public boolean isShareLocation() {
		// True only when the current user holds the Membership role and the stored flag is set.
		// The key joins the prefix, user id and club id, so user 12 in club 3 reads
		// "sp_membership_location_share123"; a missing key reads as false.
		return ItemClubRole.checkCurrentUserHasRole(ItemUser.RoleType.Membership) &&
				SPUtils.getInstance().getBoolean(SP_SHARE_LOCATION +
						SPUtils.getInstance().getCurrentUserId() +
						SPUtils.getInstance().getCurrentClubId(), false);
	}

	/**
	 * Writes under the same per-user, per-club key without checking the role, so a stored true
	 * still reads as false in isShareLocation for a non-member.
	 */
	public void setShareLocation(boolean shareLocation) {
		SPUtils.getInstance().putBoolean(SP_SHARE_LOCATION +
				SPUtils.getInstance().getCurrentUserId() +
				SPUtils.getInstance().getCurrentClubId(), shareLocation);
	}
}

/*
 * Receives each location result from LocationUtils, or a failure notice.
 */
package cn.privatra.app.common.util.location;

import com.baidu.location.BDLocation;

public interface OnLocationListener {
	void onGetLocation(BDLocation location);
	void onGetLocationFail();
}

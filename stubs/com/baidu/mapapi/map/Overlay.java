// Stand-in for the Baidu map SDK's Overlay (com.baidu.mapapi.map), the type BaiduMap.addOverlay
// returns in this project's caller ViewMembershipLocationMap (which casts it to Marker): something
// kept on a map, with a drawing order and the app's extra data.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {

    BaiduMap mMap;
    int mZIndex;
    Bundle mExtraInfo;

    Overlay() {
    }

    /** Higher values are drawn above and hit first by taps. */
    public void setZIndex(int zIndex) {
        mZIndex = zIndex;
        changed();
    }

    public int getZIndex() {
        return mZIndex;
    }

    /** Keeps the bundle itself, so later changes to it are seen through getExtraInfo. */
    public void setExtraInfo(Bundle extraInfo) {
        mExtraInfo = extraInfo;
    }

    public Bundle getExtraInfo() {
        return mExtraInfo;
    }

    void changed() {
        if (mMap != null) {
            mMap.onOverlayChanged();
        }
    }
}

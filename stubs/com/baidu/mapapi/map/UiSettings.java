// Stand-in for the Baidu map SDK's UiSettings (com.baidu.mapapi.map), written from this project's
// caller ViewMembershipLocationMap: which gestures the map accepts. The stand-in map only pans, so
// these switches are kept only.
package com.baidu.mapapi.map;

public final class UiSettings {

    private boolean mRotateGesturesEnabled = true;
    private boolean mOverlookingGesturesEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        mOverlookingGesturesEnabled = enabled;
    }
}

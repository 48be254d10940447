// Stand-in for the Baidu map SDK's Marker (com.baidu.mapapi.map), written from this project's
// caller ViewMembershipLocationMap: an icon kept on the map at a point, anchored at its bottom
// centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    LatLng mPosition;
    BitmapDescriptor mIcon;

    Marker() {
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        changed();
    }
}

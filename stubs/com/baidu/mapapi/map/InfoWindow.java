// Stand-in for the Baidu map SDK's InfoWindow (com.baidu.mapapi.map), written from this project's
// caller ViewMembershipLocationMap: a view shown on the map above a point, its bottom centre at the
// point moved down by yOffset pixels (a negative offset raises it).
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    final View mView;
    final LatLng mPosition;
    final int mYOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        if (view == null || position == null) {
            throw new IllegalArgumentException("info window needs a view and a position");
        }
        mView = view;
        mPosition = position;
        mYOffset = yOffset;
    }
}

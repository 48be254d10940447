// Stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map), the marker icon type
// in this project's caller ViewMembershipLocationMap: holds the bitmap a marker is drawn with.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}

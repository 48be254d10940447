// Stand-in for the Baidu map SDK's BitmapDescriptorFactory (com.baidu.mapapi.map), written from this
// project's caller ViewMembershipLocationMap.setMarker: renders a view into a marker icon.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Draws the view into a bitmap at its current size, or at its own measured size when it has not
     * been laid out; null when the view is null or has no size.
     */
    public static BitmapDescriptor fromView(View view) {
        if (view == null) {
            return null;
        }
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }
}

// Stand-in for PhotoView's OnPhotoTapListener (com.github.chrisbanes.photoview), written from this
// project's implementation in AdapterPagerImageViewer: told of taps that land on the photo.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /**
     * @param x where the tap fell across the photo, 0 (left edge) to 1 (right edge)
     * @param y where the tap fell down the photo, 0 (top edge) to 1 (bottom edge)
     */
    void onPhotoTap(ImageView view, float x, float y);
}

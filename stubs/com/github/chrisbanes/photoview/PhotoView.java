// Stand-in for PhotoView (com.github.chrisbanes.photoview.PhotoView), written from this project's
// callers (AdapterPagerImageViewer, ActivityPhysicalTestDetailDeleteImage). An ImageView that
// reports single taps on the photo to its OnPhotoTapListener, with the tap's place as fractions of
// the photo; a long press still reaches the long-click listener.
// performClick() counts as a tap in the middle of the view. No pinch zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private OnPhotoTapListener mOnPhotoTapListener;
    private final GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // Every single tap-up is reported, including each tap of a double tap, unlike the
            // library, which reports a photo tap only once the tap is confirmed as single and
            // zooms on a double tap.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tapAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mOnPhotoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        tapAt(getWidth() / 2f, getHeight() / 2f);
        return handled;
    }

    /** Reports a tap at view coordinates (x, y) if it lands on the photo. */
    private void tapAt(float x, float y) {
        if (mOnPhotoTapListener == null) {
            return;
        }
        RectF rect = getDisplayRect();
        if (rect == null || rect.width() <= 0 || rect.height() <= 0 || !rect.contains(x, y)) {
            return;
        }
        mOnPhotoTapListener.onPhotoTap(this, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
    }

    /** Where the photo is drawn in the view, or null when there is no photo. */
    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        // The drawable's bounds as the scale type set them, moved by the image matrix.
        RectF rect = new RectF(drawable.getBounds());
        Matrix matrix = getImageMatrix();
        if (matrix != null) {
            matrix.mapRect(rect);
        }
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }
}

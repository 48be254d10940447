// Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map), written from this project's
// caller ViewMembershipLocationMap. A plain FrameLayout with no map tiles: it paints a blank
// background with the markers of its BaiduMap on it, holds the shown info window as a child view
// placed over its point, pans the camera when dragged and passes taps on markers to the map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = Color.rgb(0xF3, 0xF1, 0xEC);

    private final BaiduMap mMap;
    private final int mTouchSlop;
    private boolean mShowZoomControls = true;
    private View mInfoWindowView;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mPanning;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMap = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    /** Kept only: the stand-in draws no zoom buttons. */
    public void showZoomControls(boolean show) {
        mShowZoomControls = show;
    }

    void onStatusChanged() {
        requestLayout();
        invalidate();
    }

    void onInfoWindowChanged(InfoWindow infoWindow) {
        View view = infoWindow == null ? null : infoWindow.mView;
        if (mInfoWindowView != null && mInfoWindowView != view) {
            removeView(mInfoWindowView);
        }
        if (view != null && view.getParent() != this) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        mInfoWindowView = view;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow infoWindow = mMap.getInfoWindow();
        Projection projection = mMap.getProjection();
        if (infoWindow == null || mInfoWindowView == null || projection == null) {
            return;
        }
        Point point = projection.toScreenLocation(infoWindow.mPosition);
        int w = mInfoWindowView.getMeasuredWidth();
        int h = mInfoWindowView.getMeasuredHeight();
        int x = point.x - w / 2;
        int y = point.y + infoWindow.mYOffset - h;
        mInfoWindowView.layout(x, y, x + w, y + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = mMap.getProjection();
        if (projection == null) {
            return;
        }
        for (Marker marker : mMap.getMarkersInDrawOrder()) {
            if (marker.mIcon == null || marker.mPosition == null) {
                continue;
            }
            Bitmap bitmap = marker.mIcon.mBitmap;
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.mPosition);
            canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2f, point.y - bitmap.getHeight(), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the pointer that went down first is followed, so a second finger moves nothing: the
        // SDK's map view zooms on a pinch or double tap, but this one never changes zoom from a
        // gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mPanning = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mPanning && (Math.abs(event.getX() - mDownX) > mTouchSlop
                        || Math.abs(event.getY() - mDownY) > mTouchSlop)) {
                    mPanning = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mMap.onPanStart();
                }
                if (mPanning) {
                    mMap.onPan(event.getX() - mLastX, event.getY() - mLastY);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (mPanning) {
                    mPanning = false;
                    mMap.onPanFinish();
                } else if (!mMap.onTap(event.getX(), event.getY())) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mPanning) {
                    mPanning = false;
                    mMap.onPanFinish();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}

// Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map), written from this project's
// caller ViewMembershipLocationMap. There is no map engine: the map keeps the markers, info window
// and camera (MapStatus) it is given, and calls the app's listeners from its own methods: the
// status listener on every camera change (setMapStatus, or a pan on the MapView), the marker
// listener when a tap on the MapView hits a marker.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.util.DisplayMetrics;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** Camera before anything is set: central Beijing at city zoom. */
    private static final LatLng DEFAULT_TARGET = new LatLng(39.915, 116.404);
    private static final float DEFAULT_ZOOM = 12f;

    public interface OnMarkerClickListener {
        /** @return true when the click was handled */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        /** A camera change made through the map's methods starts. */
        void onMapStatusChangeStart(MapStatus status);

        /** A camera change made by a gesture on the map view starts; reason is REASON_GESTURE. */
        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);

        int REASON_GESTURE = 1;
    }

    private final MapView mMapView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Overlay> mOverlays = new ArrayList<>();
    private MapStatus mStatus = new MapStatus(DEFAULT_ZOOM, DEFAULT_TARGET);
    private int mMapType = MAP_TYPE_NORMAL;
    private InfoWindow mInfoWindow;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapStatusChangeListener mOnMapStatusChangeListener;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    public void setMapType(int mapType) {
        // The type is only stored and never read, so nothing is drawn differently for it, unlike
        // the SDK's BaiduMap, where a satellite or blank map type changes what the map shows.
        mMapType = mapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public MapStatus getMapStatus() {
        return mStatus;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        int width = mMapView.getWidth();
        int height = mMapView.getHeight();
        if (width <= 0 || height <= 0) {
            // Not laid out yet: fit to the screen the view will most likely fill.
            DisplayMetrics metrics = mMapView.getResources().getDisplayMetrics();
            width = Math.max(1, metrics.widthPixels);
            height = Math.max(1, metrics.heightPixels);
        }
        MapStatus status = update.apply(mStatus, width, height);
        if (status == null || status.target == null) {
            return;
        }
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChangeStart(mStatus);
        }
        changeStatus(status);
    }

    public Overlay addOverlay(OverlayOptions options) {
        if (options == null) {
            return null;
        }
        Overlay overlay = options.createOverlay();
        overlay.mMap = this;
        mOverlays.add(overlay);
        onOverlayChanged();
        return overlay;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mOnMapStatusChangeListener = listener;
    }

    /** Null until the map view has a size. */
    public Projection getProjection() {
        if (mMapView.getWidth() <= 0 || mMapView.getHeight() <= 0) {
            return null;
        }
        return new Projection(mStatus, mMapView.getWidth(), mMapView.getHeight());
    }

    /** Shows the window, replacing the one shown before. */
    public void showInfoWindow(InfoWindow infoWindow) {
        mInfoWindow = infoWindow;
        mMapView.onInfoWindowChanged(infoWindow);
    }

    public void hideInfoWindow() {
        mInfoWindow = null;
        mMapView.onInfoWindowChanged(null);
    }

    // ---- used by MapView ----

    InfoWindow getInfoWindow() {
        return mInfoWindow;
    }

    /** Markers in drawing order: lower z-index first, then in the order they were added. */
    List<Marker> getMarkersInDrawOrder() {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : mOverlays) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return a.mZIndex < b.mZIndex ? -1 : (a.mZIndex == b.mZIndex ? 0 : 1);
            }
        });
        return markers;
    }

    void onOverlayChanged() {
        mMapView.invalidate();
    }

    /** A tap on the map view at (x, y): the topmost marker whose icon holds the point is clicked. */
    boolean onTap(float x, float y) {
        Projection projection = getProjection();
        if (projection == null || mOnMarkerClickListener == null) {
            return false;
        }
        List<Marker> markers = getMarkersInDrawOrder();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.mIcon == null || marker.mIcon.mBitmap == null || marker.mPosition == null) {
                continue;
            }
            Point anchor = projection.toScreenLocation(marker.mPosition);
            int w = marker.mIcon.mBitmap.getWidth();
            int h = marker.mIcon.mBitmap.getHeight();
            if (x >= anchor.x - w / 2f && x <= anchor.x + w / 2f && y >= anchor.y - h && y <= anchor.y) {
                return mOnMarkerClickListener.onMarkerClick(marker);
            }
        }
        return false;
    }

    void onPanStart() {
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChangeStart(mStatus, OnMapStatusChangeListener.REASON_GESTURE);
        }
    }

    /** Moves the camera so the map content follows a finger moved by (dx, dy) pixels. */
    void onPan(float dx, float dy) {
        double wx = Projection.worldX(mStatus.target.longitude, mStatus.zoom) - dx;
        double wy = Projection.worldY(mStatus.target.latitude, mStatus.zoom) - dy;
        double size = Projection.worldSize(mStatus.zoom);
        wx = ((wx % size) + size) % size;
        wy = Math.max(0, Math.min(size, wy));
        mStatus = new MapStatus(mStatus.zoom,
                new LatLng(Projection.latitudeAt(wy, mStatus.zoom), Projection.longitudeAt(wx, mStatus.zoom)));
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChange(mStatus);
        }
        mMapView.onStatusChanged();
    }

    void onPanFinish() {
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChangeFinish(mStatus);
        }
    }

    private void changeStatus(MapStatus status) {
        mStatus = status;
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChange(status);
        }
        mMapView.onStatusChanged();
        if (mOnMapStatusChangeListener != null) {
            mOnMapStatusChangeListener.onMapStatusChangeFinish(status);
        }
    }
}

// Stand-in for the Baidu map SDK's MapStatus (com.baidu.mapapi.map), written from this project's
// caller ViewMembershipLocationMap: the camera of a map, its centre (target) and zoom level.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

    /** Zoom range of the stand-in map. */
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 21f;

    public final float zoom;
    /**
     * Only zoom and target are kept, unlike the SDK's MapStatus, which also carries the rotation
     * and overlook angles of the camera.
     */
    public final LatLng target;

    /** Whether the builder set the zoom / the target; unset parts keep the map's current value. */
    private final boolean mHasZoom;
    private final boolean mHasTarget;

    MapStatus(float zoom, LatLng target) {
        this(zoom, target, true, true);
    }

    private MapStatus(float zoom, LatLng target, boolean hasZoom, boolean hasTarget) {
        this.zoom = clampZoom(zoom);
        this.target = target;
        mHasZoom = hasZoom;
        mHasTarget = hasTarget;
    }

    static float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return MIN_ZOOM;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** This status with its unset parts taken from the current one. */
    MapStatus mergeWith(MapStatus current) {
        return new MapStatus(mHasZoom ? zoom : current.zoom, mHasTarget ? target : current.target);
    }

    @Override
    public String toString() {
        return "MapStatus{zoom=" + zoom + ", target=" + target + "}";
    }

    public static final class Builder {
        private float mZoom;
        private LatLng mTarget;
        private boolean mHasZoom;
        private boolean mHasTarget;

        public Builder zoom(float zoom) {
            mZoom = zoom;
            mHasZoom = true;
            return this;
        }

        public Builder target(LatLng target) {
            mTarget = target;
            mHasTarget = target != null;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(mZoom, mTarget, mHasZoom, mHasTarget);
        }
    }
}

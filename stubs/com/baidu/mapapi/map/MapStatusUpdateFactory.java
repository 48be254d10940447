// Stand-in for the Baidu map SDK's MapStatusUpdateFactory (com.baidu.mapapi.map), written from this
// project's caller ViewMembershipLocationMap: makes camera changes to a given status, to a point
// and zoom, or to the closest view that shows a whole LatLngBounds.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newMapStatus(final MapStatus status) {
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(MapStatus current, int width, int height) {
                return status == null ? current : status.mergeWith(current);
            }
        };
    }

    public static MapStatusUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(MapStatus current, int width, int height) {
                return new MapStatus(zoom, latLng == null ? current.target : latLng);
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in the map's size.
     */
    public static MapStatusUpdate newLatLngBounds(final LatLngBounds bounds) {
        return new MapStatusUpdate() {
            @Override
            MapStatus apply(MapStatus current, int width, int height) {
                if (bounds == null) {
                    return current;
                }
                double spanX = Projection.worldX(bounds.northeast.longitude, 0)
                        - Projection.worldX(bounds.southwest.longitude, 0);
                double spanY = Projection.worldY(bounds.southwest.latitude, 0)
                        - Projection.worldY(bounds.northeast.latitude, 0);
                float zoom = MapStatus.MAX_ZOOM;
                // At zoom 0 the spans are in pixels of a one-tile world; each level doubles them.
                if (spanX > 0) {
                    zoom = (float) Math.min(zoom, log2(width / spanX));
                }
                if (spanY > 0) {
                    zoom = (float) Math.min(zoom, log2(height / spanY));
                }
                return new MapStatus(zoom, bounds.getCenter());
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}

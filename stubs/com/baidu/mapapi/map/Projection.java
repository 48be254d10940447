// Stand-in for the Baidu map SDK's Projection (com.baidu.mapapi.map), the type BaiduMap.getProjection
// returns in this project's caller ViewMembershipLocationMap: converts between geographic points and
// pixels of the map view for the current camera, using the spherical (web) Mercator projection.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

    /** Width of the whole world in pixels at zoom 0. */
    private static final double TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.0511287798;

    private final MapStatus mStatus;
    private final int mWidth;
    private final int mHeight;

    Projection(MapStatus status, int width, int height) {
        mStatus = status;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        double x = mWidth / 2.0 + worldX(latLng.longitude, mStatus.zoom) - worldX(mStatus.target.longitude, mStatus.zoom);
        double y = mHeight / 2.0 + worldY(latLng.latitude, mStatus.zoom) - worldY(mStatus.target.latitude, mStatus.zoom);
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        if (point == null) {
            return null;
        }
        double wx = worldX(mStatus.target.longitude, mStatus.zoom) + point.x - mWidth / 2.0;
        double wy = worldY(mStatus.target.latitude, mStatus.zoom) + point.y - mHeight / 2.0;
        return new LatLng(latitudeAt(wy, mStatus.zoom), longitudeAt(wx, mStatus.zoom));
    }

    static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    static double worldX(double longitude, float zoom) {
        return (longitude + 180) / 360 * worldSize(zoom);
    }

    static double worldY(double latitude, float zoom) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize(zoom);
    }

    static double longitudeAt(double worldX, float zoom) {
        return worldX / worldSize(zoom) * 360 - 180;
    }

    static double latitudeAt(double worldY, float zoom) {
        double n = Math.PI * (1 - 2 * worldY / worldSize(zoom));
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}

// Stand-in for the Baidu map SDK's CoordUtil (com.baidu.mapapi.model), written from this project's
// caller LocationUtils.getDistance. Converts degrees to spherical Mercator metres and measures the
// great-circle distance between two such points.
package com.baidu.mapapi.model;

import com.baidu.mapapi.model.inner.Point;

public class CoordUtil {

    /** Sphere radius of the Mercator projection, in metres. */
    private static final double EARTH_RADIUS = 6378137.0;
    /** Beyond this latitude the Mercator projection is cut off. */
    private static final double MAX_LATITUDE = 85.0511287798;

    private CoordUtil() {
    }

    /**
     * Projects a point to Mercator metres; null for a null or out-of-range point.
     */
    public static Point ll2point(LatLng latLng) {
        if (latLng == null || Double.isNaN(latLng.latitude) || Double.isNaN(latLng.longitude)
                || Math.abs(latLng.latitude) > 90 || Math.abs(latLng.longitude) > 180) {
            return null;
        }
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latLng.latitude));
        // This is the standard spherical Mercator, not the SDK's own Baidu Mercator, so these
        // metre values differ from the SDK's; getDistance still gets degrees back, because
        // point2ll inverts this same formula.
        double x = EARTH_RADIUS * Math.toRadians(latLng.longitude);
        double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        return new Point(x, y);
    }

    /** Back from Mercator metres to degrees. */
    static LatLng point2ll(Point point) {
        double lng = Math.toDegrees(point.x / EARTH_RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(point.y / EARTH_RADIUS)) - Math.PI / 2);
        return new LatLng(lat, lng);
    }

    /**
     * Distance in metres along the earth's surface between two Mercator points (haversine).
     */
    public static double getDistance(Point start, Point end) {
        LatLng a = point2ll(start);
        LatLng b = point2ll(end);
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}

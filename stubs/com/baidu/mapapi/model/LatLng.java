// Stand-in for the Baidu map SDK's LatLng (com.baidu.mapapi.model), written from this project's
// callers. An immutable geographic point in degrees; Serializable because the app keeps it in
// Serializable model items (ItemMembershipLocation) that travel in Bundles.
package com.baidu.mapapi.model;

import java.io.Serializable;

public class LatLng implements Serializable {

    private static final long serialVersionUID = 1L;

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "latitude: " + latitude + ", longitude: " + longitude;
    }
}

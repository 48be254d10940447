// Stand-in for the Baidu map SDK's LatLngBounds (com.baidu.mapapi.model), written from this
// project's caller ViewMembershipLocationMap.zoomToShowAllMarkers. The smallest latitude/longitude
// box holding every point given to its Builder.
package com.baidu.mapapi.model;

public class LatLngBounds {

    public final LatLng northeast;
    public final LatLng southwest;

    LatLngBounds(LatLng northeast, LatLng southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    public LatLng getCenter() {
        return new LatLng((northeast.latitude + southwest.latitude) / 2,
                (northeast.longitude + southwest.longitude) / 2);
    }

    public static final class Builder {
        private double mNorth = Double.NaN;
        private double mSouth = Double.NaN;
        private double mEast = Double.NaN;
        private double mWest = Double.NaN;

        public Builder include(LatLng point) {
            if (point == null) {
                return this;
            }
            if (Double.isNaN(mNorth)) {
                mNorth = mSouth = point.latitude;
                mEast = mWest = point.longitude;
            } else {
                mNorth = Math.max(mNorth, point.latitude);
                mSouth = Math.min(mSouth, point.latitude);
                mEast = Math.max(mEast, point.longitude);
                mWest = Math.min(mWest, point.longitude);
            }
            return this;
        }

        /** Returns null when no point was included. */
        public LatLngBounds build() {
            if (Double.isNaN(mNorth)) {
                return null;
            }
            return new LatLngBounds(new LatLng(mNorth, mEast), new LatLng(mSouth, mWest));
        }
    }
}

// Stand-in for the Baidu map SDK's inner Point (com.baidu.mapapi.model.inner), written from this
// project's caller LocationUtils.getDistance: a point in spherical Mercator metres, as made by
// CoordUtil.ll2point.
package com.baidu.mapapi.model.inner;

public class Point {

    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Point(" + x + ", " + y + ")";
    }
}

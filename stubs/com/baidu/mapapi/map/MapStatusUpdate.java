// Stand-in for the Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map), the type that
// MapStatusUpdateFactory returns and BaiduMap.setMapStatus takes in this project's callers: a
// change of the camera, worked out against the current status and the map's size in pixels.
package com.baidu.mapapi.map;

public abstract class MapStatusUpdate {

    MapStatusUpdate() {
    }

    abstract MapStatus apply(MapStatus current, int width, int height);
}

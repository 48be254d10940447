// Stand-in for the Baidu map SDK's OverlayOptions (com.baidu.mapapi.map), the type BaiduMap.addOverlay
// takes in this project's caller ViewMembershipLocationMap: the description of an overlay to add.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    OverlayOptions() {
    }

    abstract Overlay createOverlay();
}

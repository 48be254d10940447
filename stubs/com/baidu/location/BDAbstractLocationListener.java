// Stand-in for the Baidu location SDK's BDAbstractLocationListener (com.baidu.location), written
// from this project's callers: LocationUtils.LocationListener extends it to receive fixes.
package com.baidu.location;

/**
 * Receives the fixes a {@link LocationClient} delivers, on the main thread.
 */
public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}

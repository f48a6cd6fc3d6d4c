package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener (not the real SDK): LocationClient calls it with
 * each location it gets, on the main thread.
 */
public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}

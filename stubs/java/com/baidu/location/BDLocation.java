package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation (not the real SDK): one location fix, or the
 * reason there is none. Without a fix latitude and longitude are Double.MIN_VALUE, as Baidu
 * reports them.
 */
public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;

    public BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's options (not the real SDK). Only the scan span acts:
 * a span of 1000 ms or more repeats the location at that interval, a smaller one locates once.
 * The other settings are accepted and have no effect here (coordinates are reported as Android
 * gives them, without conversion to the coordinate type asked for).
 */
public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    // interval between reports in ms; below 1000 means a single report
    int scanSpan;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean need) {
    }

    public void setIsNeedLocationDescribe(boolean need) {
    }

    public void setNeedDeviceDirect(boolean need) {
    }

    public void setLocationNotify(boolean notify) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void setIsNeedLocationPoiList(boolean need) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setIsNeedAltitude(boolean need) {
    }
}

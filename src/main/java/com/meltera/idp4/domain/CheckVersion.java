package com.meltera.idp4.domain;

/**
 * Body of the version check: this device and the installed version name.
 */
public class CheckVersion {

    private String deviceId;
    private String versionName;

    public CheckVersion(String deviceId, String versionName) {
        this.deviceId = deviceId;
        this.versionName = versionName;
    }
}

package com.meltera.idp4.domain;

import java.io.Serializable;

/**
 * A Wi-Fi sign-in read from a scanned QR code, handed to the Wi-Fi login screen.
 */
public class ScanWifiLoginBean implements Serializable {

    private String type;
    private String wifiApplicationUuid;
    private String code;

    public String getType() {
        return type;
    }

    public String getWifiApplicationUuid() {
        return wifiApplicationUuid;
    }

    public String getCode() {
        return code;
    }
}

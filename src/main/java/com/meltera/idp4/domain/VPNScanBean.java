package com.meltera.idp4.domain;

/**
 * A company QR code's link data: the link to fetch the company from, and whether a VPN is needed.
 */
public class VPNScanBean {

    private String qrCodeLinkUrl;
    private boolean enabledVPN;

    public String getQrCodeLinkUrl() {
        return qrCodeLinkUrl;
    }

    public boolean isEnabledVPN() {
        return enabledVPN;
    }
}

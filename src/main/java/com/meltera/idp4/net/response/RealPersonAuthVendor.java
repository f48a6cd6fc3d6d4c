/*
 * Enum with a single constant, ALI_CLOUD. Its label is private and has no getter.
 */
package com.meltera.idp4.net.response;

/**
 * 实人认证的厂商
 *
 */
public enum  RealPersonAuthVendor {

    ALI_CLOUD("阿里云"),
    ;

    private String label;

    RealPersonAuthVendor(String label) {
        this.label = label;
    }

}

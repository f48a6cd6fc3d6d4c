package com.meltera.idp4.domain;

/**
 * The one-time login code read from a scanned QR code.
 */
public class OneTimeLoginCode {

    public String oneTimeLoginCode;
}

package com.meltera.idp4.otputils;

/**
 * The time OTP codes are made for: this phone's clock moved by the offset to the server's clock
 * measured at the last login.
 */
public class TotpClock {

    // server time minus local time, in ms
    private final long offsetMillis;

    public TotpClock(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }
}

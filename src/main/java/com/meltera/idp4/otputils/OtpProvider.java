package com.meltera.idp4.otputils;

import android.content.Context;

import com.meltera.idp4.domain.AccessTokenDto;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import unnamed.OtpCodeGenerator;

/**
 * The on-device OTP codes, RFC 6238 TOTP: HMAC-SHA1 over the Base32-decoded secret, 30 s steps,
 * 6 digits. generate() touches nothing of Android, so the stand-in server checks codes with it.
 */
public class OtpProvider {

    public static final int TIME_STEP_SECONDS = 30;
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final TotpClock totpClock;
    private final OtpCodeGenerator otpCodeGenerator = new OtpCodeGenerator(TIME_STEP_SECONDS);

    public OtpProvider(Context context) {
        totpClock = new TotpClock(AccessTokenDto.getServerTimeOffset(context.getApplicationContext()));
    }

    public TotpClock getTotpClock() {
        return totpClock;
    }

    public OtpCodeGenerator getOtpCodeGenerator() {
        return otpCodeGenerator;
    }

    // The current code of a Base32 secret; throws IllegalArgumentException for a missing or bad one.
    public String getCode(String secret) {
        return generate(secret, totpClock.currentTimeMillis());
    }

    // The code of a Base32 secret at a time in epoch ms.
    public static String generate(String secret, long timeMillis) {
        if (secret == null || secret.trim().isEmpty()) {
            throw new IllegalArgumentException("no OTP secret");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32Decode(secret), "HmacSHA1"));
            long counter = timeMillis / 1000 / TIME_STEP_SECONDS;
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format(Locale.US, "%06d", binary % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("bad OTP secret", e);
        }
    }

    // Spaces, dashes and "=" padding are ignored; case does not matter.
    private static byte[] base32Decode(String secret) {
        String clean = secret.replace(" ", "").replace("-", "").replace("=", "").toUpperCase(Locale.US);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : clean.toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("not Base32: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        if (out.size() == 0) {
            throw new IllegalArgumentException("empty OTP secret");
        }
        return out.toByteArray();
    }
}

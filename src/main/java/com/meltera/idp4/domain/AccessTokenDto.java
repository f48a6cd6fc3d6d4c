package com.meltera.idp4.domain;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * The access token of the signed-in user, as the login and refresh replies carry it, kept in the
 * "access_token_sp" preferences file together with the first-login flag and the server clock.
 */
public class AccessTokenDto implements Serializable {

    private static final String SP = "access_token_sp";
    private static final String TOKEN_KEY = "access_token";
    private static final String FIRST_LOGIN_KEY = "first_login";
    // server time minus this phone's time at the last login, in ms; the OTP clock adds it
    private static final String SERVER_OFFSET_KEY = "server_time_offset";

    // sent as "bearer " + accessToken, or as ?access_token=
    public String accessToken;

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    // Never null; accessToken is null when nobody is signed in.
    public static AccessTokenDto getAccessTokenDto(Context context) {
        AccessTokenDto dto = new AccessTokenDto();
        dto.accessToken = sp(context).getString(TOKEN_KEY, null);
        return dto;
    }

    public static void storeAccessTokenDtoInfo(Context context, AccessTokenDto dto) {
        sp(context).edit().putString(TOKEN_KEY, dto == null ? null : dto.accessToken).apply();
    }

    public static void deleteAccessTokenDtoInfo(Context context) {
        sp(context).edit().remove(TOKEN_KEY).apply();
    }

    public static void storeFirstLogin(Context context, boolean firstLogin) {
        sp(context).edit().putBoolean(FIRST_LOGIN_KEY, firstLogin).apply();
    }

    // serverTime is epoch ms as text; anything else leaves the stored offset as it was.
    public static void storeServerTime(Context context, String serverTime) {
        try {
            long offset = Long.parseLong(serverTime.trim()) - System.currentTimeMillis();
            sp(context).edit().putLong(SERVER_OFFSET_KEY, offset).apply();
        } catch (RuntimeException e) {
            // no usable server time
        }
    }

    public static long getServerTimeOffset(Context context) {
        return sp(context).getLong(SERVER_OFFSET_KEY, 0L);
    }
}

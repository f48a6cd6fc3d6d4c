package com.meltera.idp4.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The signed-in user (LoginResponse.userInfo), kept as JSON in the "idp_user_sp" preferences
 * file, beside the bind username: the account this phone was last signed in with.
 */
public class IDPUser implements Serializable {

    private static final String SP = "idp_user_sp";
    private static final String USER_KEY = "idp_user";
    private static final String BIND_USERNAME_KEY = "bind_username";

    // the demo account's id is "683777773951403015"
    public String userId;
    public String username;
    public String fullName;
    public String phone;
    // set once the user passed the real-person check; callers store the user again after setting it
    public boolean realNameFlag;

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    // Never null: an empty user (all fields null) when none is stored.
    public static IDPUser getIDPUser(Context context) {
        String json = sp(context).getString(USER_KEY, null);
        IDPUser user = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                user = new Gson().fromJson(json, IDPUser.class);
            } catch (RuntimeException e) {
                user = null;
            }
        }
        return user == null ? new IDPUser() : user;
    }

    // Signed in: a stored user and a stored access token (logout deletes the token).
    public static boolean isLogin(Context context) {
        return !TextUtils.isEmpty(getIDPUser(context).userId)
                && !TextUtils.isEmpty(AccessTokenDto.getAccessTokenDto(context).accessToken);
    }

    public static void storeIDPUserInfo(Context context, IDPUser user) {
        sp(context).edit().putString(USER_KEY, user == null ? null : new Gson().toJson(user)).apply();
    }

    public static void deleteIDPUserInfo(Context context) {
        sp(context).edit().remove(USER_KEY).apply();
    }

    public static void storeBindUsername(Context context, String username) {
        sp(context).edit().putString(BIND_USERNAME_KEY, username).apply();
    }

    public static String getBindUsername(Context context) {
        return sp(context).getString(BIND_USERNAME_KEY, null);
    }
}

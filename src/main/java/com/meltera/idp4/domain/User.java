package com.meltera.idp4.domain;

import android.content.Context;

/**
 * The user as UserResponse.detail carries it, and the two questions asked about the current one.
 */
public class User {

    public static boolean isLogin(Context context) {
        return IDPUser.isLogin(context);
    }

    // A signed-in user's session is guarded by a master password.
    public static boolean isNeedMaster(Context context) {
        return IDPUser.isLogin(context);
    }
}

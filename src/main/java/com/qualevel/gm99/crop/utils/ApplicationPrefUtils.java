/*
 * Static getters and setters over one private SharedPreferences file: the remembered account name,
 * password, user type and auto-login flag. sqSDKAutoLogin reads these values, and sqSDKLogout
 * clears the flag.
 */
package com.qualevel.gm99.crop.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The remembered account, kept in the SDK's SharedPreferences.
 */
public class ApplicationPrefUtils {
    private static final String PREFS = "atlas_sdk";
    private static final String USER_TYPE = "user_type";
    private static final String REMEMBER_USER = "remember_user";
    private static final String REMEMBER_PWD = "remember_pwd";
    private static final String AUTO_LOGIN = "auto_login";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setUserType(Context context, String userType) {
        // apply writes to disk in the background, but the new value can be read at once through
        // the same preferences.
        prefs(context).edit().putString(USER_TYPE, userType).apply();
    }

    public static void setRememberUserData(Context context, String userName) {
        prefs(context).edit().putString(REMEMBER_USER, userName).apply();
    }

    public static String getRememberUserData(Context context) {
        // A missing entry reads as an empty string, not null, so callers can test isEmpty
        // directly.
        return prefs(context).getString(REMEMBER_USER, "");
    }

    public static void setRememberPwdData(Context context, String passwd) {
        prefs(context).edit().putString(REMEMBER_PWD, passwd).apply();
    }

    public static String getRememberPwdData(Context context) {
        return prefs(context).getString(REMEMBER_PWD, "");
    }

    public static void setAutoLoginFlag(Context context, boolean autoLogin) {
        prefs(context).edit().putBoolean(AUTO_LOGIN, autoLogin).apply();
    }

    public static boolean getAutoLoginFlag(Context context) {
        // Defaults to false, so a fresh install does not auto-login until something sets the flag.
        return prefs(context).getBoolean(AUTO_LOGIN, false);
    }
}

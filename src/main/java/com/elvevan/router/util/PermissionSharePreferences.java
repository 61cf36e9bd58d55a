/*
 * Stores boolean flags in the private "permission_sharepreference" preferences file, which is
 * opened lazily from whichever Context the first call passes.
 */
package com.elvevan.router.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PermissionSharePreferences {
    private static SharedPreferences mSharedPreferences;

    public static void init(Context context) {
        mSharedPreferences = context.getSharedPreferences("permission_sharepreference" , Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (mSharedPreferences == null) {
            init(context);
        }
        SharedPreferences.Editor sp = mSharedPreferences.edit();
        sp.putBoolean(key, value);
        // apply returns before the disk write finishes.
        sp.apply();
    }

    public static boolean getBoolean(Context context, String key) {
        if (mSharedPreferences == null) {
            init(context);
        }
        // Keys that were never written read as false.
        return mSharedPreferences.getBoolean(key, false);
    }
}

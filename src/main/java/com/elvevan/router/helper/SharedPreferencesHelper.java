/*
 * Reads and writes strings and ints in the private "config.xml" preferences of the application
 * context, through one shared instance. Every save uses commit, so it writes synchronously and
 * waits for the result.
 */
package com.elvevan.router.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvevan.router.AppContext;

import java.util.Map;

public class SharedPreferencesHelper {

    private static SharedPreferencesHelper instance = new SharedPreferencesHelper();

    public static SharedPreferencesHelper getInstance() {
        return instance;
    }

    public void save(String key, String value) {
        SharedPreferences.Editor editSP = getSP().edit();
        editSP.putString(key, value);
        editSP.commit();
    }

    public void save(String key,int value) {
        SharedPreferences.Editor editSP = getSP().edit();
        editSP.putInt(key, value);
        editSP.commit();
    }

    /**
     * All entries go into one editor and one commit, so the whole map is written together.
     */
    public void save(Map<String, String> map) {
        SharedPreferences.Editor sp = getSP().edit();
        for(String key : map.keySet()) {
            sp.putString(key, map.get(key));
        }
        sp.commit();
    }

    public int getInt(String key){
        // A key that was never saved reads as 0.
        return getSP().getInt(key, 0);
    }

    public String get(String key) {
        // A key that was never saved reads as null.
        return getSP().getString(key, null);

    }

    public SharedPreferences getSP() {
        return AppContext.getContext().getSharedPreferences("config.xml", Context.MODE_PRIVATE);
    }

    public enum KEY {
        uin,refreshToken,accessToken
    }
}

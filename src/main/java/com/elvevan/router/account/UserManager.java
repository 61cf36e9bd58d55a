/*
 * Keeps the login flag and user id in memory; the id is restored from preferences at construction,
 * but loggedIn stays false until onLogin.
 */
package com.elvevan.router.account;

import com.elvevan.router.Entity.JtiModel;
import com.elvevan.router.helper.SharedPreferencesHelper;

public class UserManager {
    private static UserManager instance = new UserManager();
    private UserManager(){}
    public static UserManager getInstance() {
        return instance;
    }
    private boolean loggedIn = false;
    private int uin = 0;
    String keyUin = SharedPreferencesHelper.KEY.uin.name();

    {
        // Instance initialisers run in textual order, so keyUin must be declared above this block
        // or it would still be null here.
        uin = SharedPreferencesHelper.getInstance().getInt(keyUin);
    }

    public int getUin() {
        return uin;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void onLogin(JtiModel jtiModel) {
        loggedIn = true;
        uin = jtiModel.getUserId();
        SharedPreferencesHelper.getInstance().save(keyUin, uin);
    }

    public void onLogout() {
        uin = 0;
        loggedIn = false;
    }
}

/*
 * Holds one login result (user id, mobile number, access and refresh token) behind plain getters
 * and setters, so a JSON parser can fill it field by field. Its toString prints only the id and
 * mobile.
 */
package com.elvevan.router.Entity;

/**
 * 登录结果，由 fastjson 从返回的 data 解析
 */
public class JtiModel {
    /**
     * Stays 0 when the parsed data has no userId.
     */
    private int userId;
    private String mobile;
    private String accessToken;
    private String refreshToken;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public String toString() {
        // Tokens stay out of the log.
        return "JtiModel{userId=" + userId + ", mobile=" + mobile + "}";
    }
}

package com.melvolor.autobud.models;

/**
 * Token answer of the login endpoint (access_token, refresh_token).
 */
public class LoginResponse {

    private String accessToken;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}

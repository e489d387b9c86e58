package net.dorrerex.antepguide.Modules;

import com.google.gson.annotations.SerializedName;

/**
 * Token reply of connect/token.
 */
public class LoginResponse {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}

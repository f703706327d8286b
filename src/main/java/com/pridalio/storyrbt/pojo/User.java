/*
 * Read-only user with id, access and refresh tokens, image URL, names and a subscription flag. All
 * fields are filled by Gson, since there are no setters.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the subscriber that subscriber/verifyotp answers, with the session tokens.
 */
public class User {

    @SerializedName("userID")
    @Expose
    private String userID;
    /**
     * The token fields come back null if the reply omits them, so callers must handle null before
     * storing or sending them.
     */
    @SerializedName("accessToken")
    @Expose
    private String accessToken;
    @SerializedName("refreshToken")
    @Expose
    private String refreshToken;
    @SerializedName("imageUrl")
    @Expose
    private String imageUrl;
    @SerializedName("firstName")
    @Expose
    private String firstName;
    @SerializedName("lastName")
    @Expose
    private String lastName;
    /**
     * Primitive, so a missing isSubscribed key reads as false; Gson matches the JSON key, not the
     * isSubscribed() getter.
     */
    @SerializedName("isSubscribed")
    @Expose
    private boolean isSubscribed;

    public String getUserID() {
        return userID;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }
}

/*
 * Holds the same three subscriber fields under the same JSON keys as AssignedSubcriber, but
 * without @ColumnInfo, so any Room columns are named after the fields themselves. Fields stay null
 * when a key is missing.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The subscriber the story is assigned to, embedded in the Stories table as phoneNumber, profileUrl and contactName.
 */
public class AssignedToSubscriber {

    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;
    @SerializedName("profileUrl")
    @Expose
    private String profileUrl;
    @SerializedName("contactName")
    @Expose
    private String contactName;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
}

/*
 * Holds a subscriber's phone number, profile URL and contact name. Gson reads them under one set
 * of JSON keys, and Room stores them under column names prefixed with Assigned. Any field stays
 * null when its key is absent.
 */
package com.pridalio.storyrbt.pojo;

import androidx.room.ColumnInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The story's owner, embedded in the Stories table as AssignedPhoneNumber, AssignedProfileUrl and AssignedName.
 */
public class AssignedSubcriber {

    /**
     * The Room column name differs from the JSON key, so the same value is read from phoneNumber
     * and stored as AssignedPhoneNumber.
     */
    @ColumnInfo(name = "AssignedPhoneNumber")
    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;
    @ColumnInfo(name = "AssignedProfileUrl")
    @SerializedName("profileUrl")
    @Expose
    private String profileUrl;
    @ColumnInfo(name = "AssignedName")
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

/*
 * Room entity and Gson model for a contact keyed by userID. It is Serializable, which Story's
 * Serializable contacts list depends on.
 */
package com.pridalio.storyrbt.pojo;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A registered subscriber among my contacts (contact/addContacts) or a story's assignee; a row of the Contact table.
 */
@Entity
public class Contact implements Serializable {

    @PrimaryKey
    @NonNull
    @SerializedName("userID")
    @Expose
    private String userID;
    @SerializedName("contactName")
    @Expose
    private String contactName;
    @SerializedName("profileURL")
    @Expose
    private String profileURL;
    /**
     * Primitive, so a missing isAssigned key reads as false; Gson matches the JSON key, not the
     * isAssigned/setAssigned accessor names.
     */
    @SerializedName("isAssigned")
    @Expose
    private boolean isAssigned;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public void setProfileURL(String profileURL) {
        this.profileURL = profileURL;
    }

    public boolean isAssigned() {
        return isAssigned;
    }

    public void setAssigned(boolean assigned) {
        isAssigned = assigned;
    }
}

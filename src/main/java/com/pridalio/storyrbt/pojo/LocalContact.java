/*
 * Holds one phone contact as name, number and photo URI. It serves both as a Room row and as a
 * Gson item, with the number as primary key.
 */
package com.pridalio.storyrbt.pojo;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A contact of the phone: name, number and photo; the body of contact/addContacts and a row of the LocalContact table.
 */
@Entity
public class LocalContact implements Serializable {

    @SerializedName("fullName")
    @Expose
    private String fullName;
    /**
     * Two contacts with the same number string map to one row, while the same number formatted
     * differently counts as a different key. Room needs this key to be non-null.
     */
    @PrimaryKey
    @NonNull
    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;
    @SerializedName("photoUri")
    @Expose
    private String photoUri;

    /**
     * The empty constructor lets Room and Gson create an instance and then fill its fields.
     */
    public LocalContact() {
    }

    /**
     * Builds a contact from values already read; it does not check phoneNumber for null.
     */
    public LocalContact(String fullName, String phoneNumber, String photoUri) {
        this.fullName = fullName;
        this.phoneNumber = phoneNumber;
        this.photoUri = photoUri;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}

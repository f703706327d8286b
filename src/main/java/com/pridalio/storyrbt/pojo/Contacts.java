/*
 * Gson model for a response carrying two contact lists: the JSON key "users" fills subscribedUsers
 * and "contacts" fills contacts.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Contacts {

    /**
     * The field name differs from its JSON key, so parsing depends on the annotation, not on the
     * field name.
     */
    @SerializedName("users")
    @Expose
    private List<Contact> subscribedUsers = null;
    @SerializedName("contacts")
    @Expose
    private List<Contact> contacts = null;

    public List<Contact> getSubscribedUsers() {
        return subscribedUsers;
    }

    public void setSubscribedUsers(List<Contact> subscribedUsers) {
        this.subscribedUsers = subscribedUsers;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

}

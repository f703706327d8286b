/*
 * Read-only story filled by Gson: id, title, default flag, videos, assigned contacts and the name
 * and picture it was copied from. It is Serializable, which needs StoryVideo and Contact to be
 * Serializable too, as they are.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One of my stories or copied stories (story/myStories, story/copiedStories).
 */
public class Story implements Serializable {

    /**
     * Filled from either id or storyID, so replies that use either key map to the same field.
     */
    @SerializedName(value = "id", alternate = {"storyID"})
    @Expose
    private String id;
    @SerializedName("title")
    @Expose
    private String title;
    /**
     * Primitive, so a missing isDefault reads as false; the getter is getIsDefault, and Gson
     * matches only the JSON key.
     */
    @SerializedName("isDefault")
    @Expose
    private boolean isDefault;
    @SerializedName("videos")
    @Expose
    private List<StoryVideo> videos;
    @SerializedName("contacts")
    @Expose
    private List<Contact> contacts;
    /**
     * The three copiedFrom fields stay null when the story's JSON lacks those keys.
     */
    @SerializedName("copiedFromFirstName")
    @Expose
    private String copiedFromFirstName;
    @SerializedName("copiedFromLastName")
    @Expose
    private String copiedFromLastName;
    @SerializedName("copiedFromProfileUrl")
    @Expose
    private String copiedFromProfileUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public List<StoryVideo> getVideos() {
        return videos;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public String getCopiedFromFirstName() {
        return copiedFromFirstName;
    }

    public String getCopiedFromLastName() {
        return copiedFromLastName;
    }

    public String getCopiedFromProfileUrl() {
        return copiedFromProfileUrl;
    }
}

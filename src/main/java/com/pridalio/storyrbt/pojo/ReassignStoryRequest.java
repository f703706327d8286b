package com.pridalio.storyrbt.pojo;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of story/reassignStoryContacts: the story and the user ids it is assigned to.
 */
public class ReassignStoryRequest {

    /**
     * The body has setters only. It is filled by the caller and written out by Gson.
     */
    @SerializedName("storyID")
    @Expose
    private String storyID;
    /**
     * This holds Contact userIDs, not phone numbers.
     */
    @SerializedName("assignees")
    @Expose
    private List<String> assignees;

    public void setStoryID(String storyID) {
        this.storyID = storyID;
    }

    public void setAssignees(List<String> assignees) {
        this.assignees = assignees;
    }
}

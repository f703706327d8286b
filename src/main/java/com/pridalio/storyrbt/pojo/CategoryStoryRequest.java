/*
 * Request body that Gson writes with the capitalized keys VideosID, Assignees, IsDefault and
 * StoryTitle, listing video ids, assignee strings, a default flag and a story title.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryStoryRequest {

    @SerializedName("VideosID")
    @Expose
    private List<Integer> videosID = null;
    @SerializedName("Assignees")
    @Expose
    private List<String> assignees = null;
    @SerializedName("IsDefault")
    @Expose
    private Boolean isDefault;
    @SerializedName("StoryTitle")
    @Expose
    private String storyTitle;

    public List<Integer> getVideosID() {
        return videosID;
    }

    public void setVideosID(List<Integer> videosID) {
        this.videosID = videosID;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getStoryTitle() {
        return storyTitle;
    }

    public void setStoryTitle(String storyTitle) {
        this.storyTitle = storyTitle;
    }

    public List<String> getAssignees() {
        return assignees;
    }

    public void setAssignees(List<String> assignees) {
        this.assignees = assignees;
    }
}

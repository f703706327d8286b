package com.pridalio.storyrbt.pojo;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model in which the "stories" key fills storyList.
 */
public class Stories {

    /**
     * The JSON key is "stories" but the field is storyList. The list is null when the key is
     * missing.
     */
    @SerializedName("stories")
    @Expose
    private List<Story> storyList;

    public List<Story> getStoryList() {
        return storyList;
    }
}

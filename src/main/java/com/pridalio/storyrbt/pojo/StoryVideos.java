/*
 * Gson model mapping the "videos" JSON array to StoryVideo objects, read and written through
 * getVideos and setVideos; it is null when the key is missing.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoryVideos {

    @SerializedName("videos")
    @Expose
    private List<StoryVideo> storyVideoList = null;

    public List<StoryVideo> getVideos() {
        return storyVideoList;
    }

    public void setVideos(List<StoryVideo> storyVideoList) {
        this.storyVideoList = storyVideoList;
    }
}

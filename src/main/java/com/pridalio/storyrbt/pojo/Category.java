/*
 * Read-only category with its id, name, image and videos, filled only by Gson since it has no
 * setters. It is Serializable, which works because StoryVideo is Serializable too.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A category of ready-made videos (category/categories).
 */
public class Category implements Serializable {

    /**
     * Stays 0 when categoryId is missing, since it is a primitive int.
     */
    @SerializedName("categoryId")
    @Expose
    private int categoryId;
    @SerializedName("categoryName")
    @Expose
    private String categoryName;
    @SerializedName("categoryImage")
    @Expose
    private String categoryImage;
    /**
     * Either videoList or videos fills this list; if both keys appear, Gson keeps the one it reads
     * last.
     */
    @SerializedName(value = "videoList", alternate = {"videos"})
    @Expose
    private List<StoryVideo> videoList;

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryImage() {
        return categoryImage;
    }

    public List<StoryVideo> getVideoList() {
        return videoList;
    }
}

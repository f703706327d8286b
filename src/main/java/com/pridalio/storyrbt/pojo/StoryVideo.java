/*
 * One video with id, link, duration and sequence, filled by Gson or built with the four-argument
 * constructor; selected lives only in the object.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One video of a story or a category: its id, link and duration in seconds; selected is screen state.
 */
public class StoryVideo implements Serializable {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("videoLink")
    @Expose
    private String videoLink;
    /**
     * Double, so a missing duration is null rather than 0, and unboxing it unchecked throws.
     */
    @SerializedName("videoDuration")
    @Expose
    private Double videoDuration;
    @SerializedName("sequence")
    @Expose
    private int sequence;
    private boolean selected;

    public StoryVideo() {
    }

    public StoryVideo(Integer id, String videoLink, Double videoDuration, int sequence) {
        this.id = id;
        this.videoLink = videoLink;
        this.videoDuration = videoDuration;
        this.sequence = sequence;
    }

    public Integer getId() {
        return id;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public Double getVideoDuration() {
        return videoDuration;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

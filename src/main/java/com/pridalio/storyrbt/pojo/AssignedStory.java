/*
 * Gson model of an assigned story that Room also stores as one row of the Stories table. JSON keys
 * map to fields through SerializedName, and Room flattens the two embedded subscriber objects into
 * that same row.
 */
package com.pridalio.storyrbt.pojo;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A story assigned to me, or shown for a caller: Gson model and a row of the Stories table (see StoryDao_Impl).
 */
@Entity(tableName = "Stories")
public class AssignedStory {

    /**
     * Primary key, so a second story with the same storyID refers to the same row. It must be
     * non-null before the story is saved.
     */
    @PrimaryKey
    @NonNull
    @SerializedName("storyID")
    @Expose
    private String storyID;
    @SerializedName("storyTitle")
    @Expose
    private String storyTitle;
    /**
     * Boolean wrappers stay null when the JSON omits the key, and they are stored as NULL in
     * nullable INTEGER columns.
     */
    @SerializedName("isDefault")
    @Expose
    private Boolean isDefault;
    /**
     * A list cannot be a plain column, so it needs a type converter to fit the videos TEXT column.
     * DataTypeConverter turns such a list into JSON and back, and reads a NULL column as an empty
     * list.
     */
    @SerializedName("videos")
    @Expose
    private List<StoryVideo> videos;
    /**
     * The field is named copied, but both the column and the JSON key are isCopied.
     */
    @ColumnInfo(name = "isCopied")
    @SerializedName("isCopied")
    @Expose
    private Boolean copied;
    /**
     * Because it is embedded, this object's fields become columns of the same row, so their names
     * must not clash with those of assignedToSubscriber.
     */
    @Embedded
    @SerializedName("assignedSubcriber")
    @Expose
    private AssignedSubcriber assignedSubcriber;
    @Embedded
    @SerializedName("assignedToSubscriber")
    @Expose
    private AssignedToSubscriber assignedToSubscriber;

    public String getStoryID() {
        return storyID;
    }

    public void setStoryID(String storyID) {
        this.storyID = storyID;
    }

    public String getStoryTitle() {
        return storyTitle;
    }

    public void setStoryTitle(String storyTitle) {
        this.storyTitle = storyTitle;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public List<StoryVideo> getVideos() {
        return videos;
    }

    public void setVideos(List<StoryVideo> videos) {
        this.videos = videos;
    }

    public Boolean getCopied() {
        return copied;
    }

    public void setCopied(Boolean copied) {
        this.copied = copied;
    }

    public AssignedSubcriber getAssignedSubcriber() {
        return assignedSubcriber;
    }

    public void setAssignedSubcriber(AssignedSubcriber assignedSubcriber) {
        this.assignedSubcriber = assignedSubcriber;
    }

    public AssignedToSubscriber getAssignedToSubscriber() {
        return assignedToSubscriber;
    }

    public void setAssignedToSubscriber(AssignedToSubscriber assignedToSubscriber) {
        this.assignedToSubscriber = assignedToSubscriber;
    }
}

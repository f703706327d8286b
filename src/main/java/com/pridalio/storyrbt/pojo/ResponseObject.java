package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every backend reply: {"statusCode":200,"data":...}. The repositories set statusCode
 * themselves once the HTTP call succeeded.
 */
public class ResponseObject<T> {

    /**
     * Statuses the repositories set themselves overwrite whatever the body carried.
     */
    @SerializedName("statusCode")
    @Expose
    private Integer statusCode;
    @SerializedName("data")
    @Expose
    private T data;

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * story/storiesAssignedByUser puts the story in data; null when no story is assigned.
     */
    public AssignedStory getAssignedStory() {
        // This returns null for a null data and for data of any other type, so callers must check
        // before use.
        return data instanceof AssignedStory ? (AssignedStory) data : null;
    }
}

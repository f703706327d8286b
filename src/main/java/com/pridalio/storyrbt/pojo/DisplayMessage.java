package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a message the server shows: title and message of an error or a success, with an error code and a pending flag.
 */
public class DisplayMessage {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * The error code is kept as text, exactly as the server sends it.
     */
    @SerializedName("errorCode")
    @Expose
    private String errorCode;
    /**
     * This is false when the key is absent.
     */
    @SerializedName("pending")
    @Expose
    private boolean pending;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean isPending() {
        return pending;
    }
}

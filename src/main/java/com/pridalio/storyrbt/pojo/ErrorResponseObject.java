/*
 * Parsed from a failed reply's body. statusCode is an Integer, so it is null rather than 0 when
 * the key is missing, and data reuses DisplayMessage for the title, message and error code.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an error body: {"statusCode":400,"data":{"title","message","errorCode"}}.
 */
public class ErrorResponseObject {

    @SerializedName("statusCode")
    @Expose
    private Integer statusCode;
    @SerializedName("data")
    @Expose
    private DisplayMessage data;

    public Integer getStatusCode() {
        return statusCode;
    }

    public DisplayMessage getData() {
        return data;
    }
}

/*
 * Gson model for the "remainingTime" value, held as an Integer so it stays null when the key is
 * absent rather than defaulting to 0.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TimeRemaining {
    @SerializedName("remainingTime")
    @Expose
    private Integer remainingTime;

    public Integer getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(Integer remainingTime) {
        this.remainingTime = remainingTime;
    }
}

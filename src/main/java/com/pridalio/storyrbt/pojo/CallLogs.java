/*
 * Mutable holder for one call-log entry: date, number, duration, time-of-day text and direction as
 * strings, plus a Date value. Every field starts null and changes only through its setter.
 */
package com.pridalio.storyrbt.pojo;

import java.util.Date;

public class CallLogs {
    private String callDate;
    private String phNumber;
    private String callDuration;
    /**
     * Kept as a Date alongside the text in callDate. Nothing here keeps the two in step, so each
     * must be set separately.
     */
    private Date dateFormat;
    private String callDayTimes;
    private String direction;

    public CallLogs() {
    }

    public String getCallDate() {
        return callDate;
    }

    public void setCallDate(String callDate) {
        this.callDate = callDate;
    }

    public String getPhNumber() {
        return phNumber;
    }

    public void setPhNumber(String phNumber) {
        this.phNumber = phNumber;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(String callDuration) {
        this.callDuration = callDuration;
    }

    public Date getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(Date dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getCallDayTimes() {
        return callDayTimes;
    }

    public void setCallDayTimes(String callDayTimes) {
        this.callDayTimes = callDayTimes;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}

/*
 * Serves both as the Gson model for subscription state and as the Room entity stored in the
 * SubscriptionStatus table. An object parsed from JSON can therefore be passed straight to
 * SubscriptionDao. The field names double as column names, and the SerializedName keys match them
 * exactly.
 */
package com.pridalio.storyrbt.pojo;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Entity
public class SubscriptionStatus {

    @SerializedName("isSubscribed")
    @Expose
    private boolean isSubscribed;
    @SerializedName("isSubscriptionActive")
    @Expose
    private boolean isSubscriptionActive;
    @SerializedName("subscribtionValidTill")
    @Expose
    private String subscribtionValidTill;
    /**
     * As the primary key, planId decides which row the DAO's insert replaces, and it is the only
     * field the DAO's delete matches on. It is declared non-null, so Room's column for it rejects
     * NULL.
     */
    @PrimaryKey
    @NonNull
    @SerializedName("planId")
    @Expose
    private String planId;
    @SerializedName("nextPlanId")
    @Expose
    private String nextPlanId;

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public boolean isSubscriptionActive() {
        return isSubscriptionActive;
    }

    public void setSubscriptionActive(boolean subscriptionActive) {
        isSubscriptionActive = subscriptionActive;
    }

    public String getSubscribtionValidTill() {
        return subscribtionValidTill;
    }

    public void setSubscribtionValidTill(String subscribtionValidTill) {
        this.subscribtionValidTill = subscribtionValidTill;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getNextPlanId() {
        return nextPlanId;
    }

    public void setNextPlanId(String nextPlanId) {
        this.nextPlanId = nextPlanId;
    }
}

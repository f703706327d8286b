/*
 * Wrapper that Gson fills from the plans array; getPlans returns null, not an empty list, when
 * that key is absent.
 */
package com.pridalio.storyrbt.pojo;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the "plans" list.
 */
public class SubscriptionPlans {

    @SerializedName("plans")
    @Expose
    private List<SubscriptionPlan> plans;

    public List<SubscriptionPlan> getPlans() {
        return plans;
    }
}

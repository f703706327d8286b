/*
 * Plan with id, name and amount, read by Gson and stored by Room with the String id as primary
 * key.
 */
package com.pridalio.storyrbt.pojo;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A subscription plan (subscriber/Plans); a row of the SubscriptionPlan table.
 */
@Entity
public class SubscriptionPlan {

    /**
     * Must not be null, since Room rejects a null primary key; a second plan with the same id is
     * the same row.
     */
    @PrimaryKey
    @NonNull
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Kept as text exactly as the JSON gives it, so any arithmetic needs parsing first.
     */
    @SerializedName("amount")
    @Expose
    private String amount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}

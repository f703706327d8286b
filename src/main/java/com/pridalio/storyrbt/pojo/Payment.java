/*
 * Payment type with an int id and a name, read by Gson and stored by Room with id as primary key.
 */
package com.pridalio.storyrbt.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A payment type (subscriber/paymentTypes); a row of the Payment table.
 */
@Entity
public class Payment {

    /**
     * Primitive int, so a missing id key reads as 0, and all such payments map to the same key 0.
     */
    @PrimaryKey
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

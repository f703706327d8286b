/*
 * Wrapper that Gson fills from the categories array; getCategories returns null, not an empty
 * list, when that key is absent.
 */
package com.pridalio.storyrbt.pojo;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the "categories" list.
 */
public class Categories {

    @SerializedName("categories")
    @Expose
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }
}

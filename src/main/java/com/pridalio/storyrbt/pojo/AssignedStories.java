/*
 * Holds the "assigned" JSON array as a list of AssignedStory objects for Gson; the list stays null
 * when the key is absent.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AssignedStories {

    @SerializedName("assigned")
    @Expose
    private List<AssignedStory> assigned = null;

    public List<AssignedStory> getAssigned() {
        return assigned;
    }

    public void setAssigned(List<AssignedStory> assigned) {
        this.assigned = assigned;
    }
}

/*
 * Gson model whose "termsConditions" key carries the terms text as one string. The empty
 * constructor lets Gson create the object before filling the field.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TermsConditions {

    @SerializedName("termsConditions")
    @Expose
    private String termsConditions;

    public TermsConditions() {
    }

    public String getTermsConditions() {
        return termsConditions;
    }

    public void setTermsConditions(String termsConditions) {
        this.termsConditions = termsConditions;
    }
}

/*
 * Wrapper that Gson fills from the faq array; getFaq returns null, not an empty list, when that
 * key is absent.
 */
package com.pridalio.storyrbt.pojo;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the "faq" list.
 */
public class Faqs {

    @SerializedName("faq")
    @Expose
    private List<Faq> faq;

    public List<Faq> getFaq() {
        return faq;
    }
}

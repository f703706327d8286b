/*
 * Gson model holding the "payments" JSON array as Payment objects. The PaymentTypesList accessors
 * read and write this same paymentList field.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Payments {

    @SerializedName("payments")
    @Expose
    private List<Payment> paymentList;

    public List<Payment> getPaymentTypesList() {
        return paymentList;
    }

    public void setPaymentTypesList(List<Payment> paymentList) {
        this.paymentList = paymentList;
    }

}

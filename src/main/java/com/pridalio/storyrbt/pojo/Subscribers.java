/*
 * Wrapper whose subscriber key holds a nested object with a first name, last name and image, all
 * read-only and filled by Gson.
 */
package com.pridalio.storyrbt.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the subscriber/UpdateUser reply: the subscriber's stored name and picture.
 */
public class Subscribers {

    @SerializedName("subscriber")
    @Expose
    private Subscriber subscriber;

    public Subscriber getSubscriber() {
        return subscriber;
    }

    /**
     * Static nested class, so Gson can create it without an outer Subscribers instance; each
     * getter returns null when its key is missing.
     */
    public static class Subscriber {

        @SerializedName("firstName")
        @Expose
        private String firstName;
        @SerializedName("lastName")
        @Expose
        private String lastName;
        @SerializedName("image")
        @Expose
        private String image;

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getImage() {
            return image;
        }
    }
}

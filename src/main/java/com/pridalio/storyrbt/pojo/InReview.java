/*
 * Mutable in-review flag that starts false and changes only through setInReview.
 */
package com.pridalio.storyrbt.pojo;

public class InReview {
    private boolean isOnReview = false;

    public boolean isInReview() {
        return isOnReview;
    }

    public void setInReview(boolean inReview) {
        isOnReview = inReview;
    }
}

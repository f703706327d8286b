/*
 * Holds a registration flag as an int rather than a boolean; it is 0 until setIsRegistered is
 * called.
 */
package com.pridalio.storyrbt.pojo;

public class Registered {
    private int isRegistered;

    public int getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(int isRegistered) {
        this.isRegistered = isRegistered;
    }
}

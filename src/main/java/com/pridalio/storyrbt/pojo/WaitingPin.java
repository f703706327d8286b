/*
 * Mutable waiting-PIN flag that starts false and changes only through setWaitingPin.
 */
package com.pridalio.storyrbt.pojo;

public class WaitingPin {
    private boolean isWaitingPin;

    public boolean isWaitingPin() {
        return isWaitingPin;
    }

    public void setWaitingPin(boolean waitingPin) {
        isWaitingPin = waitingPin;
    }
}

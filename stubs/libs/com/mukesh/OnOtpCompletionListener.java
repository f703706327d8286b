// Stand-in for the com.mukesh OTP view library (not served here): called when every box is filled.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}

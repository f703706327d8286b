/*
 * Forwards verification, time-remaining, resend, tac and bhutan calls to one
 * VerificationRepository and exposes six response LiveData streams obtained from it. init()
 * creates the repository and copies each reference, so it must run before any other method. Until
 * then, requests throw NullPointerException and getters return null. timeRemaining and resendOtp
 * take a token String, while the other requests take a RequestBody.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.TimeRemaining;
import com.pridalio.storyrbt.pojo.User;
import com.pridalio.storyrbt.repositories.VerificationRepository;

import okhttp3.RequestBody;

public class VerificationViewModel extends AndroidViewModel {
    private VerificationRepository verificationRepository;
    /**
     * Only the verification stream carries a User; the bhutan streams carry a String, and the
     * resend and tac streams carry a DisplayMessage.
     */
    private LiveData<ResponseObject<User>> verificationResponseLiveData;
    private LiveData<ResponseObject<TimeRemaining>> timeRemainingResponseLiveData;
    private LiveData<ResponseObject<DisplayMessage>> resendOtpResponseLiveData;
    private LiveData<ResponseObject<DisplayMessage>> tacVerificationResponseLiveData;
    private LiveData<ResponseObject<String>> bhutanVerificationResponseLiveData;
    private LiveData<ResponseObject<String>> bhutanResendLiveData;


    public VerificationViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Repository creation comes first because each later line reads from it. Calling init() again
     * swaps in fresh references and leaves observers on the old ones.
     */
    public void init() {
        verificationRepository = new VerificationRepository();
        verificationResponseLiveData = verificationRepository.verifyLiveData();
        resendOtpResponseLiveData = verificationRepository.resendOtpLiveData();
        tacVerificationResponseLiveData = verificationRepository.tacVerifyLiveData();
        timeRemainingResponseLiveData = verificationRepository.timeRemainingLiveData();
        bhutanVerificationResponseLiveData = verificationRepository.bhutanVerifyLiveData();
        bhutanResendLiveData = verificationRepository.bhutanResendLiveData();
    }

    /**
     * Calls verify, not verification, on the repository; the response is exposed through
     * getVerificationLiveData().
     */
    public void verification(RequestBody requestBody) {
        verificationRepository.verify(requestBody);
    }

    public LiveData<ResponseObject<User>> getVerificationLiveData() {
        return verificationResponseLiveData;
    }

    /**
     * The token is passed as a plain String, unlike the RequestBody used by the verification
     * calls.
     */
    public void timeRemaining(String token) {
        verificationRepository.timeRemaining(token);
    }

    public LiveData<ResponseObject<TimeRemaining>> timeRemainingLiveData() {
        return timeRemainingResponseLiveData;
    }

    public void resendOtp(String token) {
        verificationRepository.resendOtp(token);
    }

    public LiveData<ResponseObject<DisplayMessage>> resendOtpLiveData() {
        return resendOtpResponseLiveData;
    }

    public void tacVerification(RequestBody requestBody) {
        verificationRepository.tacVerify(requestBody);
    }

    public LiveData<ResponseObject<DisplayMessage>> tacVerificationLiveData() {
        return tacVerificationResponseLiveData;
    }

    public void bhutanVerification(RequestBody requestBody) {
        verificationRepository.bhutanVerify(requestBody);
    }

    public LiveData<ResponseObject<String>> bhutanVerificationLiveData() {
        return bhutanVerificationResponseLiveData;
    }

    /**
     * Unlike resendOtp, which takes a token String, this resend path takes a RequestBody.
     */
    public void bhutanResend(RequestBody requestBody) {
        verificationRepository.bhutanResend(requestBody);
    }

    public LiveData<ResponseObject<String>> bhutanResendLiveData() {
        return bhutanResendLiveData;
    }
}

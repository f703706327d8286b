/*
 * Forwards subscription, plan, payment-type, review, waiting-pin and bhutanUnsubscribe calls to
 * one SubscriptionRepository and exposes ten response LiveData streams taken from it. Each of the
 * ten public request methods has a matching getter, and none of them returns a result directly.
 * init() must run first because it creates the repository and copies each LiveData reference.
 * Before it runs, requests throw NullPointerException and getters return null.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.InReview;
import com.pridalio.storyrbt.pojo.Payment;
import com.pridalio.storyrbt.pojo.Payments;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.SubscriptionPlans;
import com.pridalio.storyrbt.pojo.SubscriptionStatus;
import com.pridalio.storyrbt.pojo.WaitingPin;
import com.pridalio.storyrbt.repositories.SubscriptionRepository;

import okhttp3.RequestBody;

public class SubscriptionViewModel extends AndroidViewModel {
    private SubscriptionRepository subscriptionRepository;
    private LiveData<ResponseObject<SubscriptionPlans>> subscriptionPlansLiveData;
    private LiveData<ResponseObject<SubscriptionStatus>> subscriptionStatusLiveData;
    private LiveData<ResponseObject<DisplayMessage>> changeSubscriptionLiveData;
    private LiveData<ResponseObject<Payments>> paymentTypesLiveData;
    /**
     * subscribeLiveData, bhutanUnsubscribeLiveData and changePaymentTypeLiveData carry a plain
     * String payload rather than a pojo, so observers get no structured fields from them.
     */
    private LiveData<ResponseObject<String>> subscribeLiveData;
    private LiveData<ResponseObject<InReview>> isInReviewLiveData;
    /**
     * Despite the get prefix, this field backs checkWaitingPinLiveData() and is filled from the
     * repository's checkWaitingPinLiveData().
     */
    private LiveData<ResponseObject<WaitingPin>> getCheckWaitingPinLiveData;
    private LiveData<ResponseObject<Payment>> currentPaymentTypeLiveData;
    private LiveData<ResponseObject<String>> bhutanUnsubscribeLiveData;
    private LiveData<ResponseObject<String>> changePaymentTypeLiveData;


    public SubscriptionViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The repository is built first because every following line reads a LiveData from it. A
     * second call replaces all ten references and leaves existing observers on the old objects.
     */
    public void init() {
        subscriptionRepository = new SubscriptionRepository();
        subscriptionStatusLiveData = subscriptionRepository.subscriptionStatusLiveData();
        subscriptionPlansLiveData = subscriptionRepository.subscriptionPlansLiveData();
        changeSubscriptionLiveData = subscriptionRepository.changeSubscriptionLiveData();
        paymentTypesLiveData = subscriptionRepository.paymentTypesLiveData();
        subscribeLiveData = subscriptionRepository.subscribeLiveData();
        isInReviewLiveData = subscriptionRepository.isInReviewLiveData();
        getCheckWaitingPinLiveData = subscriptionRepository.checkWaitingPinLiveData();
        currentPaymentTypeLiveData = subscriptionRepository.currentPaymentTypeLiveData();
        bhutanUnsubscribeLiveData = subscriptionRepository.bhutanUnsubscribeLiveData();
        changePaymentTypeLiveData = subscriptionRepository.changePaymentTypeLiveData();
    }

    /**
     * Most requests here take no arguments; only changeSubscription, subscribe and
     * changePaymentType pass a RequestBody through.
     */
    public void getSubscriptionPlans() {
        subscriptionRepository.getSubscriptionPlans();
    }

    public LiveData<ResponseObject<SubscriptionPlans>> plansLiveData() {
        return subscriptionPlansLiveData;
    }

    public void getSubscriptionStatus() {
        subscriptionRepository.getSubscriptionStatus();
    }

    public LiveData<ResponseObject<SubscriptionStatus>> statusLiveData() {
        return subscriptionStatusLiveData;
    }

    public void changeSubscription(RequestBody requestBody) {
        subscriptionRepository.changeSubscription(requestBody);
    }

    public LiveData<ResponseObject<DisplayMessage>> changeSubscriptionLiveData() {
        return changeSubscriptionLiveData;
    }

    public void getIsInReview() {
        subscriptionRepository.getIsInReview();
    }

    public LiveData<ResponseObject<InReview>> getIsInReviewLiveData() {
        return isInReviewLiveData;
    }

    public void getPaymentTypes() {
        subscriptionRepository.getPaymentTypes();
    }

    public LiveData<ResponseObject<Payments>> getPaymentTypesLiveData() {
        return paymentTypesLiveData;
    }

    /**
     * The body is forwarded unchanged; subscribeLiveData() is the only response channel this class
     * exposes for it.
     */
    public void subscribe(RequestBody requestBody) {
        subscriptionRepository.subscribe(requestBody);
    }

    public LiveData<ResponseObject<String>> subscribeLiveData() {
        return subscribeLiveData;
    }

    /**
     * The names differ between layers: this calls the repository's getCheckWaitingPin().
     */
    public void checkWaitingPin() {
        subscriptionRepository.getCheckWaitingPin();
    }

    public LiveData<ResponseObject<WaitingPin>> checkWaitingPinLiveData() {
        return getCheckWaitingPinLiveData;
    }

    public void getCurrentPaymentType() {
        subscriptionRepository.getCurrentPaymentType();
    }

    public LiveData<ResponseObject<Payment>> currentPaymentTypeLiveData() {
        return currentPaymentTypeLiveData;
    }

    public void bhutanUnsubscribe() {
        subscriptionRepository.bhutanUnsubscribe();
    }

    public LiveData<ResponseObject<String>> bhutanUnsubscribeLiveData() {
        return bhutanUnsubscribeLiveData;
    }

    /**
     * The paymentType body is forwarded as is, and its result is exposed as a String through
     * changePaymentTypeLiveData().
     */
    public void changePaymentType(RequestBody paymentType) {
        subscriptionRepository.changePaymentType(paymentType);
    }

    public LiveData<ResponseObject<String>> changePaymentTypeLiveData() {
        return changePaymentTypeLiveData;
    }
}

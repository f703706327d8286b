/*
 * Wraps ten subscription and payment calls, each as a request method that enqueues a Retrofit call
 * and a getter that exposes the matching LiveData. Every callback treats only HTTP 200 as success,
 * stamping status 200 on the body and posting it. Any other code or a transport failure posts a
 * new, empty ResponseObject instead. Only the status, plans and change-subscription calls also
 * show a timeout or server-error dialog on failure; the other seven report failure only through
 * their LiveData.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.InReview;
import com.pridalio.storyrbt.pojo.Payment;
import com.pridalio.storyrbt.pojo.Payments;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.SubscriptionPlans;
import com.pridalio.storyrbt.pojo.SubscriptionStatus;
import com.pridalio.storyrbt.pojo.WaitingPin;
import com.pridalio.storyrbt.ui.App;

import java.net.SocketTimeoutException;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionRepository {

    /**
     * One LiveData per call. They live on this instance, so observers and request methods must use
     * the same repository object, and each holds only its latest result.
     */
    private MutableLiveData<ResponseObject<SubscriptionStatus>> subscriptionStatusLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<SubscriptionPlans>> subscriptionPlansLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<DisplayMessage>> changeSubscriptionLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<Payments>> paymentTypesLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<InReview>> isInReviewLiveData = new MutableLiveData<>();
    /**
     * subscribe, bhutanUnsubscribe and changePaymentType all carry a String payload, but each has
     * its own LiveData, so their results never mix.
     */
    private MutableLiveData<ResponseObject<String>> subscribeLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<WaitingPin>> checkWaitingPinLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<Payment>> currentPaymentTypeLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<String>> bhutanUnsubscribeLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<String>> changePaymentTypeLiveData = new MutableLiveData<>();

    /**
     * A separate service proxy for each repository instance, built from the shared client and used
     * by all ten calls.
     */
    private SOService service = ApiClient.getClient().create(SOService.class);

    /**
     * Fetches the current subscription status; the result, or an empty object on any non-200
     * response or failure, goes to subscriptionStatusLiveData.
     */
    public void getSubscriptionStatus() {
        service.subscriptionStatusRequest().enqueue(new Callback<ResponseObject<SubscriptionStatus>>() {
            @Override
            public void onResponse(Call<ResponseObject<SubscriptionStatus>> call, Response<ResponseObject<SubscriptionStatus>> response) {
                // This is an exact match on 200, so a 201 or 204 takes the else branch and is
                // reported like an error.
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    subscriptionStatusLiveData.postValue(response.body());
                } else {
                    // The error body is never read; the fresh object's status code is left unset,
                    // and that unset code is how observers tell this case from a 200.
                    ResponseObject responseObject = new ResponseObject();
                    subscriptionStatusLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<SubscriptionStatus>> call, Throwable t) {
                // The empty object is posted first, then the dialog; a SocketTimeoutException
                // picks the timeout dialog, and every other Throwable the server-error one.
                ResponseObject responseObject = new ResponseObject();
                subscriptionStatusLiveData.postValue(responseObject);
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    /**
     * Returned as LiveData, so callers can observe but not post; a new observer receives the last
     * posted status at once.
     */
    public LiveData<ResponseObject<SubscriptionStatus>> subscriptionStatusLiveData() {
        return subscriptionStatusLiveData;
    }

    /**
     * Fetches the available plans, with the same 200-only success test and dialog-on-failure
     * handling as getSubscriptionStatus.
     */
    public void getSubscriptionPlans() {
        service.subscriptionPlansRequest().enqueue(new Callback<ResponseObject<SubscriptionPlans>>() {
            @Override
            public void onResponse(Call<ResponseObject<SubscriptionPlans>> call, Response<ResponseObject<SubscriptionPlans>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    subscriptionPlansLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    subscriptionPlansLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<SubscriptionPlans>> call, Throwable t) {
                ResponseObject responseObject = new ResponseObject();
                subscriptionPlansLiveData.postValue(responseObject);
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    public LiveData<ResponseObject<SubscriptionPlans>> subscriptionPlansLiveData() {
        return subscriptionPlansLiveData;
    }

    /**
     * Passes the caller-built RequestBody unchanged and is handled like getSubscriptionStatus,
     * posting a DisplayMessage result to changeSubscriptionLiveData.
     */
    public void changeSubscription(RequestBody body) {
        service.changeSubscriptionRequest(body).enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    changeSubscriptionLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    changeSubscriptionLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                ResponseObject responseObject = new ResponseObject();
                changeSubscriptionLiveData.postValue(responseObject);
                // This is the last of the three calls that show a dialog on failure; the calls
                // below stay silent.
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    public LiveData<ResponseObject<DisplayMessage>> changeSubscriptionLiveData() {
        return changeSubscriptionLiveData;
    }

    /**
     * From here on, each call posts the empty object on failure without any dialog, so whatever
     * the user sees is up to the observer.
     */
    public void getIsInReview() {
        service.isInReviewRequest().enqueue(new Callback<ResponseObject<InReview>>() {
            @Override
            public void onResponse(Call<ResponseObject<InReview>> call, Response<ResponseObject<InReview>> response) {
                // A 200 posts the body stamped 200; anything else posts an empty object.
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    isInReviewLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    isInReviewLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<InReview>> call, Throwable t) {
                // No dialog here. Observers receive the same empty object as for a non-200
                // response and cannot tell the two apart.
                ResponseObject responseObject = new ResponseObject();
                isInReviewLiveData.postValue(responseObject);
            }
        });
    }

    public LiveData<ResponseObject<InReview>> isInReviewLiveData() {
        return isInReviewLiveData;
    }

    /**
     * Fetches the list of payment types; non-200 responses and failures both post an empty object,
     * with no dialog.
     */
    public void getPaymentTypes() {
        service.paymentTypesRequest().enqueue(new Callback<ResponseObject<Payments>>() {
            @Override
            public void onResponse(Call<ResponseObject<Payments>> call, Response<ResponseObject<Payments>> response) {
                // Only an exact 200 passes; its Payments body is then stamped 200 and posted.
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    paymentTypesLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    paymentTypesLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<Payments>> call, Throwable t) {
                ResponseObject responseObject = new ResponseObject();
                paymentTypesLiveData.postValue(responseObject);
            }
        });
    }

    public LiveData<ResponseObject<Payments>> paymentTypesLiveData() {
        return paymentTypesLiveData;
    }

    /**
     * Sends the caller's RequestBody to the subscribe call; on a 200, the String payload is posted
     * stamped with status 200.
     */
    public void subscribe(RequestBody body) {
        service.subscribeRequest(body).enqueue(new Callback<ResponseObject<String>>() {
            @Override
            public void onResponse(Call<ResponseObject<String>> call, Response<ResponseObject<String>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    subscribeLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    subscribeLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<String>> call, Throwable t) {
                // A failed subscribe is reported only through subscribeLiveData, as the same empty
                // object a non-200 response produces.
                ResponseObject responseObject = new ResponseObject();
                subscribeLiveData.postValue(responseObject);
            }
        });
    }

    public LiveData<ResponseObject<String>> subscribeLiveData() {
        return subscribeLiveData;
    }

    /**
     * Queries the waiting-PIN state and posts a WaitingPin result, or an empty object, to
     * checkWaitingPinLiveData.
     */
    public void getCheckWaitingPin() {
        service.checkWaitingPinRequest().enqueue(new Callback<ResponseObject<WaitingPin>>() {
            @Override
            public void onResponse(Call<ResponseObject<WaitingPin>> call, Response<ResponseObject<WaitingPin>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    checkWaitingPinLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    checkWaitingPinLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<WaitingPin>> call, Throwable t) {
                // No dialog; a network error and a server refusal look the same to observers.
                ResponseObject responseObject = new ResponseObject();
                checkWaitingPinLiveData.postValue(responseObject);
            }
        });
    }

    public LiveData<ResponseObject<WaitingPin>> checkWaitingPinLiveData() {
        return checkWaitingPinLiveData;
    }

    /**
     * Fetches the payment type now in use, with the same handling as getPaymentTypes but a single
     * Payment payload.
     */
    public void getCurrentPaymentType() {
        service.getCurrentPaymentTypeRequest().enqueue(new Callback<ResponseObject<Payment>>() {
            @Override
            public void onResponse(Call<ResponseObject<Payment>> call, Response<ResponseObject<Payment>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    currentPaymentTypeLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    currentPaymentTypeLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<Payment>> call, Throwable t) {
                // Failure posts the empty object only; no dialog is shown.
                ResponseObject responseObject = new ResponseObject();
                currentPaymentTypeLiveData.postValue(responseObject);
            }
        });
    }

    public LiveData<ResponseObject<Payment>> currentPaymentTypeLiveData() {
        return currentPaymentTypeLiveData;
    }

    /**
     * Takes no arguments and posts its String result to bhutanUnsubscribeLiveData, which is
     * separate from subscribeLiveData.
     */
    public void bhutanUnsubscribe() {
        service.bhutanUnsubscribeRequest().enqueue(new Callback<ResponseObject<String>>() {
            @Override
            public void onResponse(Call<ResponseObject<String>> call, Response<ResponseObject<String>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    bhutanUnsubscribeLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    bhutanUnsubscribeLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<String>> call, Throwable t) {
                // Failure is reported only by the empty object posted here.
                ResponseObject responseObject = new ResponseObject();
                bhutanUnsubscribeLiveData.postValue(responseObject);
            }
        });
    }

    public LiveData<ResponseObject<String>> bhutanUnsubscribeLiveData() {
        return bhutanUnsubscribeLiveData;
    }

    /**
     * Sends the caller's RequestBody and posts the String result to changePaymentTypeLiveData,
     * apart from the other String results.
     */
    public void changePaymentType(RequestBody body) {
        service.changePaymentTypeRequest(body).enqueue(new Callback<ResponseObject<String>>() {
            @Override
            public void onResponse(Call<ResponseObject<String>> call, Response<ResponseObject<String>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    changePaymentTypeLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    changePaymentTypeLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<String>> call, Throwable t) {
                // As with the other silent calls, an empty object is posted with no dialog, the
                // same as for a non-200 response.
                ResponseObject responseObject = new ResponseObject();
                changePaymentTypeLiveData.postValue(responseObject);
            }
        });
    }

    /**
     * Read-only view. An observer added after a call gets the last posted value at once, even if
     * it came from an earlier call.
     */
    public LiveData<ResponseObject<String>> changePaymentTypeLiveData() {
        return changePaymentTypeLiveData;
    }
}

/*
 * Sends a contact-us message body to the server and publishes the outcome as a
 * ResponseObject<DisplayMessage> on a LiveData read through contactUsLiveData(). contactUs()
 * returns as soon as the call is enqueued; the callback then posts exactly one object per call. A
 * call that fails in transport also shows a timeout or server-error dialog over the activity App
 * reports as current.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.ui.App;

import java.net.SocketTimeoutException;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactUsRepository {

    /**
     * postValue may be called from any thread. If two values are posted before the main thread
     * runs, observers see only the later one.
     */
    private MutableLiveData<ResponseObject<DisplayMessage>> contactUsResponseLiveData = new MutableLiveData<>();
    private SOService service;

    public ContactUsRepository() {
        service = ApiClient.getClient().create(SOService.class);
    }


    public void contactUs(RequestBody body) {
        service.contactUsRequest(body).enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                if (response.code() == 200) {
                    // Stamped 200 so observers check the object's status rather than the HTTP
                    // response.
                    response.body().setStatusCode(200);
                    contactUsResponseLiveData.postValue(response.body());
                } else {
                    // Any code other than 200, for example 400 or 500, posts a new ResponseObject
                    // that carries none of the server's reply.
                    final ResponseObject<DisplayMessage> errorResponseObject = new ResponseObject<>();
                    contactUsResponseLiveData.postValue(errorResponseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                final ResponseObject<DisplayMessage> errorResponseObject = new ResponseObject<>();
                contactUsResponseLiveData.postValue(errorResponseObject);
                // The error object is posted before the dialog appears, so observers learn of the
                // failure whichever dialog is chosen.
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    public LiveData<ResponseObject<DisplayMessage>> contactUsLiveData() {
        return contactUsResponseLiveData;
    }

}

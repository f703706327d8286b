/*
 * Fetches the FAQ list and publishes each outcome as a ResponseObject<Faqs> on a LiveData returned
 * by faqsLiveData(). faqsRequest() enqueues the call and returns. The callback posts the body
 * stamped 200 on code 200, or a new ResponseObject on any other code. On transport failure it
 * posts a new object and shows a timeout or server-error dialog over the current activity.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.Faqs;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.ui.App;

import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FaqsRepository {

    /**
     * The field and the accessor method share the name faqsLiveData, which Java allows because
     * fields and methods live in separate namespaces.
     */
    private MutableLiveData<ResponseObject<Faqs>> faqsLiveData = new MutableLiveData<>();
    private SOService service;

    public FaqsRepository() {
        service = ApiClient.getClient().create(SOService.class);
    }

    public void faqsRequest() {
        service.faqsRequest().enqueue(new Callback<ResponseObject<Faqs>>() {
            @Override
            public void onResponse(Call<ResponseObject<Faqs>> call, Response<ResponseObject<Faqs>> response) {
                if (response.code() == 200) {
                    // The 200 stamp lets observers treat this object as a success without seeing
                    // the HTTP response.
                    response.body().setStatusCode(200);
                    faqsLiveData.postValue(response.body());
                } else {
                    final ResponseObject<Faqs> errorResponseObject = new ResponseObject<>();
                    faqsLiveData.postValue(errorResponseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<Faqs>> call, Throwable t) {
                final ResponseObject<Faqs> errorResponseObject = new ResponseObject<>();
                faqsLiveData.postValue(errorResponseObject);
                // A timeout is told apart from other failures only by its exception type.
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    public LiveData<ResponseObject<Faqs>> faqsLiveData() {
        return faqsLiveData;
    }

}

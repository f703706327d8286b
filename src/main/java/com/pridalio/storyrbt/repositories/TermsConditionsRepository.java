/*
 * Fetches the terms and conditions with one asynchronous Retrofit call and publishes the result
 * through a LiveData that observers read via termsLiveData(). getTermsConditions starts the
 * request, and each outcome (a 200 reply, any other code, or a transport failure) ends in one
 * postValue, so an observer gets a value back for each request.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.TermsConditions;
import com.pridalio.storyrbt.ui.App;

import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TermsConditionsRepository {

    /**
     * Written only from the callbacks, using postValue because it may be called off the main
     * thread; exposed read-only through termsLiveData.
     */
    private MutableLiveData<ResponseObject<TermsConditions>> termsConditionsLiveData = new MutableLiveData<>();

    private SOService service = ApiClient.getClient().create(SOService.class);

    public void getTermsConditions(){
        Call<ResponseObject<TermsConditions>> call = service.termsConditionsRequest();
        call.enqueue(new Callback<ResponseObject<TermsConditions>>() {
            @Override
            public void onResponse(Call<ResponseObject<TermsConditions>> call, Response<ResponseObject<TermsConditions>> response) {
                if(response.code() == 200)
                {
                    // A 200 reply is stamped with status 200 before posting, so observers can tell
                    // it apart from the empty object posted for other codes.
                    response.body().setStatusCode(200);
                    termsConditionsLiveData.postValue(response.body());
                }else {
                    // Any other code, for example 404, posts a fresh empty object instead of the
                    // error body.
                    ResponseObject<TermsConditions> responseObject = new ResponseObject<>();
                    termsConditionsLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<TermsConditions>> call, Throwable t) {
                ResponseObject<TermsConditions> responseObject = new ResponseObject<TermsConditions>();
                termsConditionsLiveData.postValue(responseObject);

                // The empty result is posted first; the throwable type then picks the dialog, a
                // timeout dialog for SocketTimeoutException and a server error dialog for anything
                // else, shown on App's current activity.
                if(t instanceof SocketTimeoutException)
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                else
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
            }
        });
    }

    public LiveData<ResponseObject<TermsConditions>> termsLiveData(){
        return termsConditionsLiveData;
    }
}

/*
 * Sends a registration request and publishes the outcome as a ResponseObject<User> on one
 * LiveData, which callers read through registerLiveData(). register() only enqueues the call and
 * returns at once. The callback later posts one of two things: the server's body stamped with
 * status 200, or a freshly built ResponseObject. If the call itself fails, it also shows a dialog
 * over the current activity.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.User;
import com.pridalio.storyrbt.ui.App;

import java.net.SocketTimeoutException;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthenticationRepository {

    /**
     * Holds the latest register outcome. LiveData keeps the last value, so an observer attached
     * after the call finished still receives it.
     */
    private MutableLiveData<ResponseObject<User>> registerResponseLiveData = new MutableLiveData<>();
    private SOService service;

    public AuthenticationRepository() {
        service = ApiClient.getClient().create(SOService.class);
    }


    public void register(RequestBody body) {
        service.registerRequest(body).enqueue(new Callback<ResponseObject<User>>() {
            @Override
            public void onResponse(Call<ResponseObject<User>> call, Response<ResponseObject<User>> response) {
                if (response.code() == 200) {
                    // Only code 200 takes this branch; a 201 goes to the else branch. The body is
                    // stamped 200 so observers can read success from the object itself.
                    response.body().setStatusCode(200);
                    registerResponseLiveData.postValue(response.body());
                } else {
                    // No field of the server's reply is copied into this object.
                    final ResponseObject<User> errorResponseObject = new ResponseObject<>();
                    registerResponseLiveData.postValue(errorResponseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<User>> call, Throwable t) {
                final ResponseObject<User> errorResponseObject = new ResponseObject<>();
                registerResponseLiveData.postValue(errorResponseObject);
                // A timeout gets its own dialog; any other failure, such as a refused connection,
                // gets the server-error dialog.
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    public LiveData<ResponseObject<User>> registerLiveData() {
        return registerResponseLiveData;
    }

}

/*
 * Wraps a registration repository for the UI. init creates the repository and keeps its
 * registration LiveData, register forwards a request body to it, and observers read the outcome
 * only through getRegisterLiveData. init must run before the other calls, since until then both
 * fields are null.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.User;
import com.pridalio.storyrbt.repositories.AuthenticationRepository;

import okhttp3.RequestBody;

public class AuthenticationViewModel extends AndroidViewModel {

    private AuthenticationRepository authenticationRepository;

    private LiveData<ResponseObject<User>> registerResponseLiveData;

    public AuthenticationViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {

        authenticationRepository = new AuthenticationRepository();
        // Stored once, so every getRegisterLiveData call returns this same object.
        registerResponseLiveData = authenticationRepository.registerLiveData();

    }

    public void register(RequestBody reqBodyAuthentication) {

        authenticationRepository.register(reqBodyAuthentication);

    }

    public LiveData<ResponseObject<User>> getRegisterLiveData() {

        return registerResponseLiveData;

    }

}

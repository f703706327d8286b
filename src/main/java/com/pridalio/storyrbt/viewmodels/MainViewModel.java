/*
 * Backs the main screen with two repository calls. sendFCMToken forwards a request body to the
 * repository's FCM request, and assignedStoriesToMe asks for AssignedStories with no arguments.
 * Each result is read from its own LiveData. init builds the repository and captures both LiveData
 * objects, so it has to run first.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.AssignedStories;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.repositories.MainRepository;

import okhttp3.RequestBody;

public class MainViewModel extends AndroidViewModel {

    private MainRepository mainRepository;

    private LiveData<ResponseObject<DisplayMessage>> sendFCMResponseLiveData;
    private LiveData<ResponseObject<AssignedStories>> assignedToMeResponseLiveData;

    public MainViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {

        mainRepository = new MainRepository();
        sendFCMResponseLiveData = mainRepository.sendFCMLiveData();
        assignedToMeResponseLiveData = mainRepository.assignedToMeLiveData();

    }

    public void sendFCMToken(RequestBody reqBodySendFCMToken) {

        mainRepository.sendFCMRequest(reqBodySendFCMToken);

    }

    public LiveData<ResponseObject<DisplayMessage>> sendFCMLiveData() {

        return sendFCMResponseLiveData;

    }

    /**
     * Takes no parameters, so whatever identifies whose stories to fetch is not passed from here.
     */
    public void assignedStoriesToMe() {

        mainRepository.assignedStoriesToMe();

    }

    public LiveData<ResponseObject<AssignedStories>> assignedToMeLiveData() {

        return assignedToMeResponseLiveData;

    }

}

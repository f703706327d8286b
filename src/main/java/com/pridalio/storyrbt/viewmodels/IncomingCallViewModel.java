/*
 * Serves the incoming-call flow with two request/result pairs on one repository.
 * storyAssignedByUser sends a request body, and its AssignedStory outcome is read from one
 * LiveData. videoCDR sends a second body, and its DisplayMessage reply is read from another. init
 * creates the repository and captures both LiveData objects, and it must run before any other
 * call.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.repositories.IncomingCallRepository;

import okhttp3.RequestBody;

public class IncomingCallViewModel extends AndroidViewModel {

    private IncomingCallRepository incomingCallRepository;

    private LiveData<ResponseObject<AssignedStory>> storyAssignedByUserResponseLiveData;

    private LiveData<ResponseObject<DisplayMessage>> videoCDRResponseLiveData;

    public IncomingCallViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {

        incomingCallRepository = new IncomingCallRepository();
        storyAssignedByUserResponseLiveData = incomingCallRepository.storyAssignedByUserLiveData();
        // Both getters return these stored references rather than asking the repository again.
        videoCDRResponseLiveData = incomingCallRepository.videoCDRLiveData();

    }

    public void storyAssignedByUser(RequestBody reqBodyStoryAssignedByUser) {

        incomingCallRepository.storyAssignedByUserRequest(reqBodyStoryAssignedByUser);

    }

    public LiveData<ResponseObject<AssignedStory>> storyAssignedByUserLiveData() {

        return storyAssignedByUserResponseLiveData;

    }

    public void videoCDR(RequestBody reqBodyVideoCDR) {

        incomingCallRepository.videoCDRRequest(reqBodyVideoCDR);

    }

    public LiveData<ResponseObject<DisplayMessage>> videoCDRLiveData() {

        return videoCDRResponseLiveData;

    }

}

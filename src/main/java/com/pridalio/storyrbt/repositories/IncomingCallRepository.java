/*
 * Handles two unrelated requests, each with its own LiveData. storyAssignedByUserRequest() posts a
 * ResponseObject<AssignedStory>, and videoCDRRequest() posts a ResponseObject<DisplayMessage>.
 * Each method enqueues its call and returns. Its callback posts the server body stamped 200 on
 * code 200, and a new empty ResponseObject on any other code or on transport failure. No dialog is
 * shown on any path, so observers must react to the posted object themselves.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IncomingCallRepository {

    /**
     * Read through storyAssignedByUserLiveData(). It keeps the last posted value for observers
     * that attach later.
     */
    private MutableLiveData<ResponseObject<AssignedStory>> storyAssignedByUserResponseLiveData = new MutableLiveData<>();
    /**
     * Separate from the story LiveData, so a video request result never overwrites an
     * assigned-story result.
     */
    private MutableLiveData<ResponseObject<DisplayMessage>> videoCDRResponseLiveData = new MutableLiveData<>();
    private SOService service;

    public IncomingCallRepository() {
        service = ApiClient.getClient().create(SOService.class);
    }


    /**
     * Looks up the assigned story for the request body; the result goes to
     * storyAssignedByUserResponseLiveData.
     */
    public void storyAssignedByUserRequest(RequestBody body) {
        service.storyAssignedByUserRequest(body).enqueue(new Callback<ResponseObject<AssignedStory>>() {
            @Override
            public void onResponse(Call<ResponseObject<AssignedStory>> call, Response<ResponseObject<AssignedStory>> response) {
                if (response.code() == 200) {
                    // Only an exact 200 counts as success here; for example, a 201 posts an empty
                    // object instead.
                    response.body().setStatusCode(200);
                    storyAssignedByUserResponseLiveData.postValue(response.body());
                } else {
                    final ResponseObject<AssignedStory> errorResponseObject = new ResponseObject<>();
                    storyAssignedByUserResponseLiveData.postValue(errorResponseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<AssignedStory>> call, Throwable t) {
                // The failure is reported only through this bare object, with no status set and no
                // dialog shown.
                final ResponseObject<AssignedStory> errorResponseObject = new ResponseObject<>();
                storyAssignedByUserResponseLiveData.postValue(errorResponseObject);


            }
        });
    }

    public LiveData<ResponseObject<AssignedStory>> storyAssignedByUserLiveData() {
        return storyAssignedByUserResponseLiveData;
    }

    /**
     * Posts the given body through videoCDRRequest. The server's DisplayMessage reply, or an empty
     * object on error, goes to videoCDRResponseLiveData.
     */
    public void videoCDRRequest(RequestBody body) {
        service.videoCDRRequest(body).enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                if (response.code() == 200) {
                    // Stamping 200 gives observers one field to check for success.
                    response.body().setStatusCode(200);
                    videoCDRResponseLiveData.postValue(response.body());
                } else {
                    final ResponseObject<DisplayMessage> errorResponseObject = new ResponseObject<>();
                    videoCDRResponseLiveData.postValue(errorResponseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                // A transport failure and a non-200 reply both post an empty ResponseObject, so
                // observers cannot tell them apart from this object alone.
                final ResponseObject<DisplayMessage> errorResponseObject = new ResponseObject<>();
                videoCDRResponseLiveData.postValue(errorResponseObject);
            }
        });
    }

    public LiveData<ResponseObject<DisplayMessage>> videoCDRLiveData() {
        return videoCDRResponseLiveData;
    }

}

/*
 * Runs two independent requests, each publishing to its own LiveData. sendFCMRequest() posts a
 * ResponseObject<DisplayMessage>, and assignedStoriesToMe() posts a
 * ResponseObject<AssignedStories>. Both enqueue the call and return immediately. On code 200 the
 * server body is stamped 200 and posted. Any other code or a transport failure posts a new empty
 * ResponseObject, with no dialog shown.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.AssignedStories;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainRepository {

    /**
     * Read through sendFCMLiveData(). It holds only the latest outcome, since postValue keeps one
     * pending value.
     */
    private MutableLiveData<ResponseObject<DisplayMessage>> sendFCMResponseLiveData = new MutableLiveData<>();
    /**
     * Read through assignedToMeLiveData(). It is kept apart from sendFCMResponseLiveData so the
     * two results never replace each other.
     */
    private MutableLiveData<ResponseObject<AssignedStories>> assignedToMeResponseLiveData = new MutableLiveData<>();
    private SOService service;

    public MainRepository() {
        service = ApiClient.getClient().create(SOService.class);
    }


    /**
     * Sends the given body as-is. Callers build the RequestBody; this method adds nothing to it.
     */
    public void sendFCMRequest(RequestBody body) {
        service.sendFCMRequest(body).enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    sendFCMResponseLiveData.postValue(response.body());
                } else {
                    final ResponseObject<DisplayMessage> errorResponseObject = new ResponseObject<>();
                    sendFCMResponseLiveData.postValue(errorResponseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                // Nothing from the Throwable is kept, so observers receive no cause.
                final ResponseObject<DisplayMessage> errorResponseObject = new ResponseObject<>();
                sendFCMResponseLiveData.postValue(errorResponseObject);
            }
        });
    }

    public LiveData<ResponseObject<DisplayMessage>> sendFCMLiveData() {
        return sendFCMResponseLiveData;
    }

    /**
     * Takes no input and calls storiesAssignedToMeRequest. The result lands on
     * assignedToMeResponseLiveData.
     */
    public void assignedStoriesToMe() {
        service.storiesAssignedToMeRequest().enqueue(new Callback<ResponseObject<AssignedStories>>() {
            @Override
            public void onResponse(Call<ResponseObject<AssignedStories>> call, Response<ResponseObject<AssignedStories>> response) {
                if (response.code() == 200) {
                    // A 200 is the only code treated as success; for example, a 204 or 201 takes
                    // the else branch.
                    response.body().setStatusCode(200);
                    assignedToMeResponseLiveData.postValue(response.body());
                } else {
                    final ResponseObject<AssignedStories> errorResponseObject = new ResponseObject<>();
                    assignedToMeResponseLiveData.postValue(errorResponseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<AssignedStories>> call, Throwable t) {
                // Same bare object as the non-200 branch above.
                final ResponseObject<AssignedStories> errorResponseObject = new ResponseObject<>();
                assignedToMeResponseLiveData.postValue(errorResponseObject);
            }
        });
    }

    public LiveData<ResponseObject<AssignedStories>> assignedToMeLiveData() {
        return assignedToMeResponseLiveData;
    }

}

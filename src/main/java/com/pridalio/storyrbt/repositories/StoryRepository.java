/*
 * Sends the story delete, reassign and set-default calls and publishes each result on its own
 * LiveData. Each request method enqueues its call and returns; the callback later posts either the
 * server's body, stamped with status 200, or a new, empty ResponseObject. Only an HTTP 200 counts
 * as success. Any other code, including other 2xx codes, and any transport failure both yield the
 * empty object, and a failure also shows a timeout or server-error dialog over the current
 * activity.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ReassignStoryRequest;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.ui.App;

import java.net.SocketTimeoutException;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoryRepository {

    /**
     * These LiveData fields belong to this instance, so a caller must observe the same instance it
     * sends requests through; each keeps only the latest result.
     */
    private MutableLiveData<ResponseObject<DisplayMessage>> deleteStoryResponseLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<DisplayMessage>> reassignStoryResponseLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<DisplayMessage>> setDefaultStoryResponseLiveData = new MutableLiveData<>();

    /**
     * A separate service proxy per repository instance, built from the shared client.
     */
    private SOService service = ApiClient.getClient().create(SOService.class);

    /**
     * The caller builds the RequestBody, and it is passed to the service unchanged.
     */
    public void deleteStory(RequestBody body) {
        service.deleteStoryRequest(body).enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                // Only exactly 200 counts as success; the body's status code is set to 200 so
                // observers can test that field instead of the HTTP response.
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    deleteStoryResponseLiveData.postValue(response.body());
                } else {
                    // For every other code the error body is left unread and a fresh
                    // ResponseObject is posted with its status code not set, so observers cannot
                    // see which code came back.
                    ResponseObject responseObject = new ResponseObject();
                    deleteStoryResponseLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                // The same empty object as a non-200 response is posted before the dialog, so
                // observers cannot tell a network failure from a server refusal.
                ResponseObject responseObject = new ResponseObject();
                deleteStoryResponseLiveData.postValue(responseObject);
                // A SocketTimeoutException gets the timeout dialog; any other Throwable, including
                // other IOExceptions, gets the server-error dialog.
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    public LiveData<ResponseObject<DisplayMessage>> deleteStoryLiveData() {
        return deleteStoryResponseLiveData;
    }

    /**
     * Passes the ReassignStoryRequest object to the service; the handling below matches
     * deleteStory but posts to reassignStoryLiveData.
     */
    public void reassignStory(ReassignStoryRequest request) {
        service.reassignStoryRequest(request).enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    reassignStoryResponseLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    reassignStoryResponseLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                ResponseObject responseObject = new ResponseObject();
                reassignStoryResponseLiveData.postValue(responseObject);
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    public LiveData<ResponseObject<DisplayMessage>> reassignStoryLiveData() {
        return reassignStoryResponseLiveData;
    }

    /**
     * Same flow as deleteStory, with the caller's RequestBody, posting to setDefaultStoryLiveData.
     */
    public void setDefaultStory(RequestBody body) {
        service.setDefaultStoryRequest(body).enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    setDefaultStoryResponseLiveData.postValue(response.body());
                } else {
                    ResponseObject responseObject = new ResponseObject();
                    setDefaultStoryResponseLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                ResponseObject responseObject = new ResponseObject();
                setDefaultStoryResponseLiveData.postValue(responseObject);
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    /**
     * Read-only view; a new observer gets the last posted result at once, so a value from an
     * earlier call may appear first.
     */
    public LiveData<ResponseObject<DisplayMessage>> setDefaultStoryLiveData() {
        return setDefaultStoryResponseLiveData;
    }
}

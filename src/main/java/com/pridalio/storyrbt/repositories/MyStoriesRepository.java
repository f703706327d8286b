/*
 * Fetches the user's own stories and their copied stories into two separate LiveData of
 * ResponseObject<Stories>. Each request method enqueues its call and returns. The callback first
 * handles code 500 by posting an object marked 500 and returning. It then posts the body stamped
 * 200 when one was converted. Otherwise it parses the raw error body with Gson and posts that
 * result, falling back to an object marked 500 if reading or parsing fails. A transport failure
 * also posts an object marked 500. No dialog is shown on any path.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.Stories;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyStoriesRepository {

    private MutableLiveData<ResponseObject<Stories>> myStoriesResponseLiveData = new MutableLiveData<>();
    /**
     * Kept apart from myStoriesResponseLiveData so the copied list and the own list never
     * overwrite each other.
     */
    private MutableLiveData<ResponseObject<Stories>> myCopiedStoriesResponseLiveData = new MutableLiveData<>();
    private SOService service;

    public MyStoriesRepository() {
        service = ApiClient.getClient().create(SOService.class);
    }

    public void myStoriesRequest() {
        service.myStoriesRequest().enqueue(new Callback<ResponseObject<Stories>>() {
            @Override
            public void onResponse(Call<ResponseObject<Stories>> call, Response<ResponseObject<Stories>> response) {
                // Code 500 is checked first and returns early, so it never reaches the error-body
                // parsing below. For example, a 500 posts an object marked 500, while a 404 falls
                // through to the else branch.
                if (response.code() == 500) {
                    final ResponseObject<Stories> errorResponseObject = new ResponseObject<>();
                    errorResponseObject.setStatusCode(500);
                    myStoriesResponseLiveData.postValue(errorResponseObject);
                    return;
                }
                // Retrofit sets body() only for a 2xx response, so a code such as 401 or 404 leads
                // to the else branch.
                if (response.body() != null) {
                    // Stamped 200 whatever the actual 2xx code was.
                    response.body().setStatusCode(200);
                    myStoriesResponseLiveData.postValue(response.body());
                } else {
                    Gson gson = new GsonBuilder().create();
                    ResponseObject<Stories> responseObject;
                    try {
                        // string() reads the whole error stream in one pass; an IOException here
                        // goes to the catch below.
                        String s = response.errorBody().string();
                        // No status is set here, so observers see only what the parsed JSON
                        // supplies. An empty error body makes fromJson return null, and that null
                        // is posted.
                        responseObject = gson.fromJson(s, ResponseObject.class);
                        myStoriesResponseLiveData.postValue(responseObject);
                    } catch (IOException | IllegalStateException | JsonSyntaxException exception) {
                        exception.printStackTrace();
                        final ResponseObject<Stories> errorResponseObject = new ResponseObject<>();
                        errorResponseObject.setStatusCode(500);
                        myStoriesResponseLiveData.postValue(errorResponseObject);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<Stories>> call, Throwable t) {
                final ResponseObject<Stories> errorResponseObject = new ResponseObject<>();
                // A transport failure looks the same to observers as a server 500, since both
                // carry status 500.
                errorResponseObject.setStatusCode(500);
                myStoriesResponseLiveData.postValue(errorResponseObject);
            }
        });
    }

    public LiveData<ResponseObject<Stories>> myStoriesLiveData() {
        return myStoriesResponseLiveData;
    }

    /**
     * Mirrors myStoriesRequest step for step, but calls myCopiedStoriesRequest and posts only to
     * myCopiedStoriesResponseLiveData.
     */
    public void myCopiedStoriesRequest() {
        service.myCopiedStoriesRequest().enqueue(new Callback<ResponseObject<Stories>>() {
            @Override
            public void onResponse(Call<ResponseObject<Stories>> call, Response<ResponseObject<Stories>> response) {
                // As in myStoriesRequest, a 500 returns here before any body or error-body
                // handling.
                if (response.code() == 500) {
                    final ResponseObject<Stories> errorResponseObject = new ResponseObject<>();
                    errorResponseObject.setStatusCode(500);
                    myCopiedStoriesResponseLiveData.postValue(errorResponseObject);
                    return;
                }
                if (response.body()!=null) {
                    // Reached only for a 2xx response with a converted body; the 200 stamp marks
                    // it as success.
                    response.body().setStatusCode(200);
                    myCopiedStoriesResponseLiveData.postValue(response.body());
                }else{
                    // Parses the error body so the server's error fields reach observers; on parse
                    // failure a 500 is posted.
                    Gson gson = new GsonBuilder().create();
                    ResponseObject<Stories> responseObject;
                    try {
                        String s = response.errorBody().string();
                        responseObject = gson.fromJson(s, ResponseObject.class);
                        myCopiedStoriesResponseLiveData.postValue(responseObject);
                    } catch (IOException | IllegalStateException | JsonSyntaxException exception) {
                        exception.printStackTrace();
                        final ResponseObject<Stories> errorResponseObject = new ResponseObject<>();
                        errorResponseObject.setStatusCode(500);
                        myCopiedStoriesResponseLiveData.postValue(errorResponseObject);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<Stories>> call, Throwable t) {
                final ResponseObject<Stories> errorResponseObject = new ResponseObject<>();
                // Marked 500 so observers handle it like a server error.
                errorResponseObject.setStatusCode(500);
                myCopiedStoriesResponseLiveData.postValue(errorResponseObject);
            }
        });
    }

    public LiveData<ResponseObject<Stories>> myCopiedStoriesLiveData() {
        return myCopiedStoriesResponseLiveData;
    }

}

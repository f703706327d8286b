/*
 * Sends the profile update and the profile-picture delete calls through the Retrofit service, and
 * turns each outcome into a ResponseObject posted to a LiveData that callers observe. A request
 * method only enqueues its call and returns at once. The result arrives later on the matching
 * getter's LiveData, so callers must observe that LiveData on the same instance. Both methods map
 * a server 500, an unreadable error body and a transport failure to an object with status code
 * 500, and stamp 200 on any other response that has a body. A transport failure also shows a
 * timeout or server-error dialog over the current activity.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.Subscribers;
import com.pridalio.storyrbt.ui.App;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileRepository {

    /**
     * Holds only the latest update result; each call replaces it, and postValue delivers on the
     * main thread, so if two posts land before delivery only the last is seen.
     */
    private MutableLiveData<ResponseObject<Subscribers>> updateUserResponseLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<DisplayMessage>> deleteProfilePicLiveData = new MutableLiveData<>();

    /**
     * Each repository instance builds its own service proxy from the shared client, and both
     * request methods use it.
     */
    private SOService service = ApiClient.getClient().create(SOService.class);

    /**
     * Uploads the multipart part together with the name and the old and current language; the
     * outcome is read from uploadImageLiveData, not returned.
     */
    public void updateUserRequest(MultipartBody.Part part, String name, String oldLanguage, String currentLanguage) {
        service.updateUserRequest(part, name, oldLanguage, currentLanguage).enqueue(new Callback<ResponseObject<Subscribers>>() {
            @Override
            public void onResponse(Call<ResponseObject<Subscribers>> call, Response<ResponseObject<Subscribers>> response) {
                // Checked before the body, so a 500 is reported by its status alone and no body is
                // read.
                if (response.code() == 500) {
                    ResponseObject responseObject = new ResponseObject();
                    responseObject.setStatusCode(500);
                    updateUserResponseLiveData.postValue(responseObject);
                } else {
                    if (response.body() != null) {
                        // Any non-500 response with a parsed body, for example a 201, is stamped
                        // 200 here, so observers see success rather than the real HTTP code.
                        response.body().setStatusCode(200);
                        updateUserResponseLiveData.postValue(response.body());
                    } else {
                        // Without a body the response was an error such as a 400 or 404; its error
                        // JSON is parsed into a ResponseObject and posted as parsed, without a
                        // status code being set here.
                        Gson gson = new GsonBuilder().create();
                        ResponseObject mError;
                        try {
                            // errorBody() may be null and string() consumes the stream, so the
                            // body can be read only once. If reading or parsing fails, a 500 is
                            // posted, as for a server 500.
                            mError = gson.fromJson(response.errorBody().string(), ResponseObject.class);
                            updateUserResponseLiveData.postValue(mError);
                        } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                            // handle failure to read error
                            e.printStackTrace();
                            ResponseObject responseObject = new ResponseObject();
                            responseObject.setStatusCode(500);
                            updateUserResponseLiveData.postValue(responseObject);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<Subscribers>> call, Throwable t) {
                // Posted as 500, the same value a server 500 yields, so observers cannot tell a
                // network failure from a server error; only the dialog differs.
                ResponseObject responseObject = new ResponseObject();
                responseObject.setStatusCode(500);
                updateUserResponseLiveData.postValue(responseObject);
                // A SocketTimeoutException gets the timeout dialog; any other Throwable gets the
                // server-error dialog.
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }

            }
        });
    }

    /**
     * Despite its name, this exposes the result of updateUserRequest as read-only LiveData.
     */
    public LiveData<ResponseObject<Subscribers>> uploadImageLiveData() {
        return updateUserResponseLiveData;
    }

    /**
     * Same flow as updateUserRequest, for the picture delete call, which takes no arguments and
     * posts to deleteProfilePicLiveData.
     */
    public void deleteProfilePicRequest() {
        service.deleteProfilePictureRequest().enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                if (response.code() == 500) {
                    ResponseObject responseObject = new ResponseObject();
                    responseObject.setStatusCode(500);
                    deleteProfilePicLiveData.postValue(responseObject);
                } else {
                    if (response.body() != null) {
                        response.body().setStatusCode(200);
                        deleteProfilePicLiveData.postValue(response.body());
                    } else {
                        Gson gson = new GsonBuilder().create();
                        ResponseObject mError;
                        try {
                            // The error body is read once and parsed; a read or parse failure
                            // falls through to the 500 object below.
                            mError = gson.fromJson(response.errorBody().string(), ResponseObject.class);
                            deleteProfilePicLiveData.postValue(mError);
                        } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                            // handle failure to read error
                            e.printStackTrace();
                            ResponseObject responseObject = new ResponseObject();
                            responseObject.setStatusCode(500);
                            deleteProfilePicLiveData.postValue(responseObject);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                ResponseObject responseObject = new ResponseObject();
                responseObject.setStatusCode(500);
                deleteProfilePicLiveData.postValue(responseObject);
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    /**
     * A new observer immediately receives the last posted result, which may come from an earlier
     * delete.
     */
    public LiveData<ResponseObject<DisplayMessage>> deleteProfilePicLiveData() {
        return deleteProfilePicLiveData;
    }
}

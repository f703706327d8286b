/*
 * Sends two kinds of story upload to the server as asynchronous Retrofit calls: one takes
 * multipart file parts, the other a single category request object. Each has its own LiveData, so
 * the results of the two flows never mix. An observer subscribes through uploadStoryLiveData or
 * uploadCategoryStoryLiveData and receives one posted value per call. Both callbacks follow the
 * same rule: a 200 reply is posted stamped with status 200, and any other reply or a transport
 * failure posts an empty object. Failures also show an error dialog.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.CategoryStoryRequest;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.ui.App;

import java.net.SocketTimeoutException;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadStoryRepository {

    /**
     * Holds results of uploadStoryRequest only, written from its callbacks with postValue.
     */
    private MutableLiveData<ResponseObject<DisplayMessage>> uploadStoryResponseLiveData = new MutableLiveData<>();
    /**
     * Holds results of uploadCategoryStoryRequest only, so observers of one upload flow are never
     * notified by the other.
     */
    private MutableLiveData<ResponseObject<DisplayMessage>> uploadCategoryStoryResponseLiveData = new MutableLiveData<>();

    private SOService service = ApiClient.getClient().create(SOService.class);

    /**
     * The caller builds the file parts; the remaining arguments are forwarded unchanged, but in a
     * different order: the service receives storyType, then isContest, then msisdn, then
     * categoryIds.
     */
    public void uploadStoryRequest(List<MultipartBody.Part> files, String msisdn, boolean isContest, int storyType, List<String> categoryIds){
        Call<ResponseObject<DisplayMessage>> call = service.uploadStoryRequest(files,storyType,isContest,msisdn,categoryIds);
        call.enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                if(response.code() == 200)
                {
                    // Stamping 200 lets observers tell success from the empty object that the else
                    // branch posts for any other code, such as 413 or 500.
                    response.body().setStatusCode(200);
                    uploadStoryResponseLiveData.postValue(response.body());
                }else {
                    ResponseObject<DisplayMessage> responseObject = new ResponseObject<>();
                    uploadStoryResponseLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                ResponseObject<DisplayMessage> responseObject = new ResponseObject<>();
                uploadStoryResponseLiveData.postValue(responseObject);

                // The dialog depends only on the throwable type: SocketTimeoutException shows the
                // timeout dialog, and any other failure shows the server error dialog.
                if(t instanceof SocketTimeoutException)
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                else
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
            }
        });
    }

    public LiveData<ResponseObject<DisplayMessage>> uploadStoryLiveData(){
        return uploadStoryResponseLiveData;
    }

    /**
     * Same outcome rules as uploadStoryRequest, but the whole request travels as one object and
     * the result lands in the category LiveData.
     */
    public void uploadCategoryStoryRequest(CategoryStoryRequest categoryStoryRequest) {
        Call<ResponseObject<DisplayMessage>> call = service.uploadCategoryStoryRequest(categoryStoryRequest);
        call.enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                if(response.code() == 200)
                {
                    // A successful category upload is marked 200 so observers can branch on the
                    // status code alone.
                    response.body().setStatusCode(200);
                    uploadCategoryStoryResponseLiveData.postValue(response.body());
                }else {
                    ResponseObject<DisplayMessage> responseObject = new ResponseObject<>();
                    uploadCategoryStoryResponseLiveData.postValue(responseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                // The empty object is posted before the dialog opens, so an observer waiting on
                // this upload is released even when the request never reached the server.
                ResponseObject<DisplayMessage> responseObject = new ResponseObject<>();
                uploadCategoryStoryResponseLiveData.postValue(responseObject);

                if(t instanceof SocketTimeoutException)
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                else
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
            }
        });
    }

    public LiveData<ResponseObject<DisplayMessage>> uploadCategoryStoryLiveData(){
        return uploadCategoryStoryResponseLiveData;
    }
}

/*
 * Forwards story uploads, either as multipart parts or as a CategoryStoryRequest, to an
 * UploadStoryRepository and exposes the two response LiveData it provides. init() creates the
 * repository and caches both references, so it must come before any upload or getter call.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.CategoryStoryRequest;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.repositories.UploadStoryRepository;

import java.util.List;

import okhttp3.MultipartBody;

public class UploadStoryViewModel extends AndroidViewModel {
    private UploadStoryRepository uploadStoryRepository;
    private LiveData<ResponseObject<DisplayMessage>> uploadStoryResponseLiveData;
    private LiveData<ResponseObject<DisplayMessage>> uploadCategoryStoryResponseLiveData;

    public UploadStoryViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {
        uploadStoryRepository = new UploadStoryRepository();
        uploadCategoryStoryResponseLiveData = uploadStoryRepository.uploadCategoryStoryLiveData();
        uploadStoryResponseLiveData = uploadStoryRepository.uploadStoryLiveData();
    }

    /**
     * All five arguments go to uploadStoryRequest unchanged and in the same order. partList
     * carries the multipart parts, while the title, default flag, category id and ids travel as
     * separate values.
     */
    public void uploadStory(List<MultipartBody.Part> partList, String storyTitle, boolean isDefault, int categoryId, List<String> ids) {
        uploadStoryRepository.uploadStoryRequest(partList, storyTitle, isDefault, categoryId, ids);
    }

    public LiveData<ResponseObject<DisplayMessage>> uploadStoryLiveData() {
        return uploadStoryResponseLiveData;
    }

    /**
     * Category uploads use a single request object instead of multipart parts.
     */
    public void uploadCategoryStory(CategoryStoryRequest requestBody) {
        uploadStoryRepository.uploadCategoryStoryRequest(requestBody);
    }

    public LiveData<ResponseObject<DisplayMessage>> uploadCategoryStoryLiveData() {
        return uploadCategoryStoryResponseLiveData;
    }
}

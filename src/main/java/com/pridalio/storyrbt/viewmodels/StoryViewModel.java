/*
 * Forwards delete, reassign and set-default story requests to a StoryRepository and gives the UI
 * the response LiveData that repository exposes. The repository exists only after init(), which
 * also caches the three LiveData references. init() must therefore run before any request or
 * getter: before it, requests throw NullPointerException and getters return null.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ReassignStoryRequest;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.repositories.StoryRepository;

import okhttp3.RequestBody;

public class StoryViewModel extends AndroidViewModel {
    private StoryRepository storyRepository;
    private LiveData<ResponseObject<DisplayMessage>> deleteStoryResponseLiveData;
    private LiveData<ResponseObject<DisplayMessage>> reassignStoryResponseLiveData;
    private LiveData<ResponseObject<DisplayMessage>> setDefaultStoryResponseLiveData;

    public StoryViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Calling init() again builds a new repository and replaces all three references, so observers
     * attached earlier stay on the old LiveData objects.
     */
    public void init() {
        storyRepository = new StoryRepository();
        reassignStoryResponseLiveData = storyRepository.reassignStoryLiveData();
        deleteStoryResponseLiveData = storyRepository.deleteStoryLiveData();
        setDefaultStoryResponseLiveData = storyRepository.setDefaultStoryLiveData();
    }

    /**
     * Nothing is returned here; the only response channel this class offers for deletion is
     * deleteStoryLiveData().
     */
    public void deleteStory(RequestBody requestBody) {
        storyRepository.deleteStory(requestBody);
    }

    public LiveData<ResponseObject<DisplayMessage>> deleteStoryLiveData() {
        return deleteStoryResponseLiveData;
    }

    public void reassignStory(ReassignStoryRequest requestBody) {
        storyRepository.reassignStory(requestBody);
    }

    public LiveData<ResponseObject<DisplayMessage>> reassignStoryLiveData() {
        return reassignStoryResponseLiveData;
    }

    public void setDefaultStory(RequestBody body) {
        storyRepository.setDefaultStory(body);
    }

    public LiveData<ResponseObject<DisplayMessage>> setDefaultStoryLiveData() {
        return setDefaultStoryResponseLiveData;
    }
}

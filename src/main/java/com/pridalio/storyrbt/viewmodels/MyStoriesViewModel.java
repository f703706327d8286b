/*
 * Loads two story lists, my stories and my copied stories, through one repository, each as a
 * Stories response on a separate LiveData. init creates the repository and stores both LiveData
 * objects. The request methods return nothing, so results are read only through the matching
 * getters, which return null before init.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.Stories;
import com.pridalio.storyrbt.repositories.MyStoriesRepository;

public class MyStoriesViewModel extends AndroidViewModel {

    private MyStoriesRepository myStoriesRepository;

    private LiveData<ResponseObject<Stories>> myStoriesResponseLiveData;

    private LiveData<ResponseObject<Stories>> myCopiedStoriesResponseLiveData;

    public MyStoriesViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {

        myStoriesRepository = new MyStoriesRepository();
        myStoriesResponseLiveData = myStoriesRepository.myStoriesLiveData();
        myCopiedStoriesResponseLiveData = myStoriesRepository.myCopiedStoriesLiveData();

    }

    public void getMyStories() {

        myStoriesRepository.myStoriesRequest();

    }

    public LiveData<ResponseObject<Stories>> getMyStoriesLiveData() {

        return myStoriesResponseLiveData;

    }

    /**
     * Uses its own repository request and its own LiveData, separate from getMyStories.
     */
    public void getMyCopiedStories() {

        myStoriesRepository.myCopiedStoriesRequest();

    }

    public LiveData<ResponseObject<Stories>> getMyCopiedStoriesLiveData() {

        return myCopiedStoriesResponseLiveData;

    }

}

/*
 * Fetches categories through a repository. init builds the repository and stores its LiveData,
 * getCategories fires a request without returning data, and the result is read from
 * getCategoriesLiveData. Calling getCategories before init throws NullPointerException, and before
 * init the getter returns null.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.Categories;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.repositories.CategoriesRepository;

public class CategoriesViewModel extends AndroidViewModel {

    private CategoriesRepository categoriesRepository;

    private LiveData<ResponseObject<Categories>> categoriesResponseLiveData;

    public CategoriesViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {

        categoriesRepository = new CategoriesRepository();
        categoriesResponseLiveData = categoriesRepository.categoriesLiveData();

    }

    public void getCategories() {

        categoriesRepository.categoriesRequest();

    }

    public LiveData<ResponseObject<Categories>> getCategoriesLiveData() {

        return categoriesResponseLiveData;

    }
}

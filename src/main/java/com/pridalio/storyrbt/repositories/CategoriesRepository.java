/*
 * Fetches the category list, with no request body, and publishes each outcome on a LiveData read
 * through categoriesLiveData(). A 200 response posts the server body stamped 200, and any other
 * code posts a new ResponseObject. A call that fails outright posts a ResponseObject marked 500.
 * No dialog is shown on any path, so observers handle errors themselves.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.Categories;
import com.pridalio.storyrbt.pojo.ResponseObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoriesRepository {

    private MutableLiveData<ResponseObject<Categories>> categoriesResponseLiveData = new MutableLiveData<>();
    private SOService service;

    public CategoriesRepository() {
        service = ApiClient.getClient().create(SOService.class);
    }

    public void categoriesRequest() {
        service.categoriesRequest().enqueue(new Callback<ResponseObject<Categories>>() {
            @Override
            public void onResponse(Call<ResponseObject<Categories>> call, Response<ResponseObject<Categories>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    categoriesResponseLiveData.postValue(response.body());
                } else {
                    final ResponseObject<Categories> errorResponseObject = new ResponseObject<>();
                    categoriesResponseLiveData.postValue(errorResponseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<Categories>> call, Throwable t) {
                final ResponseObject<Categories> errorResponseObject = new ResponseObject<>();
                // A transport failure is marked 500 explicitly, while the non-200 branch above
                // leaves the status as the constructor set it.
                errorResponseObject.setStatusCode(500);
                categoriesResponseLiveData.postValue(errorResponseObject);
            }
        });
    }

    public LiveData<ResponseObject<Categories>> categoriesLiveData() {
        return categoriesResponseLiveData;
    }

}

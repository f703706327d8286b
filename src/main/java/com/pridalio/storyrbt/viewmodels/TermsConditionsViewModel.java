/*
 * Requests terms and conditions through a TermsConditionsRepository and exposes that repository's
 * response LiveData to the UI. init() must run before getTermsConditions() or termsLiveData(),
 * since it creates the repository and caches the LiveData. Calls made earlier throw
 * NullPointerException or return null.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.TermsConditions;
import com.pridalio.storyrbt.repositories.TermsConditionsRepository;

public class TermsConditionsViewModel extends AndroidViewModel {
    private TermsConditionsRepository termsConditionsRepository;
    private LiveData<ResponseObject<TermsConditions>> termsResponseLiveData;

    public TermsConditionsViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {
        termsConditionsRepository = new TermsConditionsRepository();
        termsResponseLiveData = termsConditionsRepository.termsLiveData();
    }

    /**
     * Takes no arguments and returns nothing; observers read termsLiveData() instead.
     */
    public void getTermsConditions() {
        termsConditionsRepository.getTermsConditions();
    }

    public LiveData<ResponseObject<TermsConditions>> termsLiveData() {
        return termsResponseLiveData;
    }
}

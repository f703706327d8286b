/*
 * Loads FAQs through a repository. init creates it and keeps its FAQ LiveData, faqs() triggers the
 * request, and faqsLiveData() returns that stored object for observation. Both methods need init
 * to have run first.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.Faqs;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.repositories.FaqsRepository;

public class FaqsViewModel extends AndroidViewModel {

    private FaqsRepository faqsRepository;

    private LiveData<ResponseObject<Faqs>> faqsLiveData;

    public FaqsViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {

        faqsRepository = new FaqsRepository();
        faqsLiveData = faqsRepository.faqsLiveData();

    }

    public void faqs() {

        faqsRepository.faqsRequest();

    }

    public LiveData<ResponseObject<Faqs>> faqsLiveData() {

        return faqsLiveData;

    }

}

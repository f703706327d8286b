/*
 * Sends contact-us messages through a repository and exposes the reply as LiveData. init must be
 * called first to create the repository and capture its LiveData. contactUs then forwards a
 * request body, and its outcome is read as a DisplayMessage response from contactUsLiveData.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.repositories.ContactUsRepository;

import okhttp3.RequestBody;

public class ContactUsViewModel extends AndroidViewModel {

    private ContactUsRepository contactUsRepository;

    private LiveData<ResponseObject<DisplayMessage>> contactUsResponseLiveData;

    public ContactUsViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {

        contactUsRepository = new ContactUsRepository();
        contactUsResponseLiveData = contactUsRepository.contactUsLiveData();

    }

    public void contactUs(RequestBody reqBodyContactUs) {

        contactUsRepository.contactUs(reqBodyContactUs);

    }

    /**
     * Returns null until init has run.
     */
    public LiveData<ResponseObject<DisplayMessage>> contactUsLiveData() {

        return contactUsResponseLiveData;

    }

}

/*
 * Links contact screens to a repository with two request/result pairs. One asks for subscribed
 * users and the other sends a list of local contacts, and each result is read from its own
 * LiveData of Contacts. init creates the repository and captures both LiveData objects, so it must
 * come before every other call.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.Contacts;
import com.pridalio.storyrbt.pojo.LocalContact;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.repositories.ContactsRepository;

import java.util.List;

public class ContactsViewModel extends AndroidViewModel {

    private ContactsRepository contactsRepository;

    private LiveData<ResponseObject<Contacts>> subscribedUsersResponseLiveData;

    private LiveData<ResponseObject<Contacts>> addContactsResponseLiveData;

    public ContactsViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {

        contactsRepository = new ContactsRepository();
        subscribedUsersResponseLiveData = contactsRepository.subscribedUsersLiveData();
        addContactsResponseLiveData = contactsRepository.addContactsLiveData();

    }

    public void subscribedUsers() {

        contactsRepository.subscribedUsersRequest();

    }

    public LiveData<ResponseObject<Contacts>> getSubscribedUsersLiveData() {

        return subscribedUsersResponseLiveData;

    }

    /**
     * Passes the caller's list straight to the repository, with no checks of its own.
     */
    public void addContacts(List<LocalContact> contacts) {

        contactsRepository.addContactsRequest(contacts);

    }

    public LiveData<ResponseObject<Contacts>> addContactsLiveData() {

        return addContactsResponseLiveData;

    }

}

/*
 * Wraps two independent contact requests, each publishing to its own LiveData of
 * ResponseObject<Contacts>. subscribedUsersRequest() fetches the subscribed users, and
 * addContactsRequest() uploads a list of LocalContact. Both enqueue the call and return at once,
 * and both callbacks handle results the same way. A 200 response posts the body stamped 200, and
 * any other code posts a new empty ResponseObject. A transport failure posts an empty object and
 * also shows a timeout or server-error dialog. Callers observe through subscribedUsersLiveData()
 * and addContactsLiveData().
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.Contacts;
import com.pridalio.storyrbt.pojo.LocalContact;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.ui.App;

import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsRepository {

    private MutableLiveData<ResponseObject<Contacts>> contactsResponseLiveData = new MutableLiveData<>();
    /**
     * Kept separate from contactsResponseLiveData, so an add-contacts reply never replaces the
     * subscribed-users result held by observers of the other LiveData.
     */
    private MutableLiveData<ResponseObject<Contacts>> addContactsResponseLiveData = new MutableLiveData<>();
    private SOService service;

    public ContactsRepository() {
        service = ApiClient.getClient().create(SOService.class);
    }

    /**
     * Takes no arguments. The outcome is posted to contactsResponseLiveData only, and a second
     * call before the first returns can post twice in either order.
     */
    public void subscribedUsersRequest() {
        service.subscribedUsersRequest().enqueue(new Callback<ResponseObject<Contacts>>() {
            @Override
            public void onResponse(Call<ResponseObject<Contacts>> call, Response<ResponseObject<Contacts>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    contactsResponseLiveData.postValue(response.body());
                } else {
                    final ResponseObject<Contacts> errorResponseObject = new ResponseObject<>();
                    contactsResponseLiveData.postValue(errorResponseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<Contacts>> call, Throwable t) {
                final ResponseObject<Contacts> errorResponseObject = new ResponseObject<>();
                contactsResponseLiveData.postValue(errorResponseObject);
                // SocketTimeoutException gets the timeout dialog; every other Throwable gets the
                // server-error dialog.
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    public LiveData<ResponseObject<Contacts>> subscribedUsersLiveData() {
        return contactsResponseLiveData;
    }

    /**
     * Sends the given contacts list as the request body. The reply is typed as Contacts and goes
     * to addContactsResponseLiveData.
     */
    public void addContactsRequest(List<LocalContact> contacts) {
        service.addContactsRequest(contacts).enqueue(new Callback<ResponseObject<Contacts>>() {
            @Override
            public void onResponse(Call<ResponseObject<Contacts>> call, Response<ResponseObject<Contacts>> response) {
                if (response.code() == 200) {
                    response.body().setStatusCode(200);
                    addContactsResponseLiveData.postValue(response.body());
                } else {
                    final ResponseObject<Contacts> errorResponseObject = new ResponseObject<>();
                    addContactsResponseLiveData.postValue(errorResponseObject);
                }
            }

            @Override
            public void onFailure(Call<ResponseObject<Contacts>> call, Throwable t) {
                // Same failure handling as subscribedUsersRequest: an empty object first, then the
                // matching dialog.
                final ResponseObject<Contacts> errorResponseObject = new ResponseObject<>();
                addContactsResponseLiveData.postValue(errorResponseObject);
                if (t instanceof SocketTimeoutException) {
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                } else {
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
                }
            }
        });
    }

    public LiveData<ResponseObject<Contacts>> addContactsLiveData() {
        return addContactsResponseLiveData;
    }

}

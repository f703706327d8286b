package com.pridalio.storyrbt.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.github.tamir7.contacts.Contacts;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.network.dao.ContactResponseDao;
import com.pridalio.storyrbt.pojo.LocalContact;
import com.pridalio.storyrbt.pojo.ResponseObject;

import java.util.List;

import retrofit2.Response;

/**
 * Contact sync, enqueued by MainActivity once READ_CONTACTS is granted: reads the phone's contacts,
 * sends them to contact/addContacts and keeps the answer (my contacts that are subscribers) in the
 * Contact table, which SpecificCallersFragment shows first.
 */
public class RetrieveContactsIntentService extends JobIntentService {

    /**
     * Every enqueue for this class must use the same job id.
     */
    private static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RetrieveContactsIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The contacts library must be initialized before Utils.retrieveContacts reads from it.
        Contacts.initialize(this);
        List<LocalContact> localContacts = Utils.retrieveContacts();
        // Nothing is sent without network or without contacts; the cached answer stays as it is.
        if (localContacts.isEmpty() || !Utils.isNetworkAvailable(this)) return;
        try {
            // This runs on the JobIntentService worker thread, so the blocking execute() call is
            // allowed.
            SOService service = ApiClient.getClient().create(SOService.class);
            Response<ResponseObject<com.pridalio.storyrbt.pojo.Contacts>> response = service.addContactsRequest(localContacts).execute();
            // The table is replaced only on a 200 reply with a contacts list. Any other reply
            // keeps the old cache.
            if (response.code() == 200 && response.body() != null && response.body().getData() != null
                    && response.body().getData().getContacts() != null) {
                ContactResponseDao dao = AppDatabase.getInstance(this).contactResponseDao();
                // The table is cleared before inserting, so contacts that are no longer
                // subscribers drop out. An empty list from the server leaves the table empty.
                dao.clear();
                dao.insertAll(response.body().getData().getContacts());
            }
        } catch (Exception e) {
            // Network and database errors are only logged. The sync is not retried.
            e.printStackTrace();
        }
    }
}

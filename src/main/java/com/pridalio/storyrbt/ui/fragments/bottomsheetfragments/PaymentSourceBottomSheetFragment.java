/*
 * Lists the available payment types and subscribes the user to the plan given in the arguments
 * with the type they tap. init registers view-model observers; onViewCreated then requests the
 * subscription status and fills the list from the local database, going to the network only when
 * that table is empty. Tapping an item posts the plan and payment type and shows a blocking
 * progress dialog. The subscribe observer closes that dialog and, depending on the selected type,
 * either logs the purchase and shows a success dialog or opens VerifySubscriptionFragment. The
 * status observer caches the latest status and updates isSubscribed, which the type 1 branch
 * reads.
 */
package com.pridalio.storyrbt.ui.fragments.bottomsheetfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.PaymentTypesToSubscribeAdapter;
import com.pridalio.storyrbt.common.LoadFragment;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.pojo.Payment;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.VerifySubscriptionFragment;
import com.pridalio.storyrbt.viewmodels.SubscriptionViewModel;

import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSourceBottomSheetFragment extends BottomSheetDialogFragment  implements OnRecyclerItemClickListener.onPaymentTypeItemClickListener {


    private RecyclerView rvPaymentSources;
    private SubscriptionViewModel subscriptionViewModel;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * Must hold an integer string by the time an item is tapped, because callSubscribeAPI parses
     * it with Integer.parseInt. getString returns null when the key is absent, which replaces this
     * default.
     */
    private String planId = "";

    /**
     * Decides the container for VerifySubscriptionFragment and whether success pops the back stack
     * or restarts MainActivity.
     */
    private boolean fromSettings =false;

    /**
     * Written only by the status observer, so it stays false until a 200 status response with data
     * arrives.
     */
    private boolean isSubscribed;

    private PaymentTypesToSubscribeAdapter paymentTypesToSubscribeAdapter;
    /**
     * Id of the most recently tapped payment type; the subscribe observer switches on it when the
     * response arrives.
     */
    private int selectedPaymentType =0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.WhiteBottomSheetDialogTheme);
        if (getArguments() != null) {
            planId = getArguments().getString("planId");
            fromSettings = getArguments().getBoolean("fromSettings");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_source_bottom_sheet, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);

        // The status is requested each time the view is created; its result only refreshes the
        // cached status and isSubscribed.
        callSubscriptionStatusAPI();
        // Cached payment types are reused when present, so the network list is fetched only while
        // the table is empty. Offline with an empty table leaves the list unset.
        if(AppDatabase.getInstance(requireContext()).paymentTypesDao().getPaymentTypes().size()==0){
            callPaymentTypesApi();
        }else{
            setupPaymentSourcesRecyclerView();
        }
    }

    private void callPaymentTypesApi() {
        // Without a network, no request is made and no error is shown.
        if (Utils.isNetworkAvailable(requireContext())) {
            subscriptionViewModel.getPaymentTypes();
        }
    }

    private void init(View view) {
        rvPaymentSources = view.findViewById(R.id.rv_payment_sources);
        subscriptionViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        subscriptionViewModel.init();
        // Non-cancelable progress dialog, shown by callSubscribeAPI and dismissed by the subscribe
        // observer on any response, null included.
        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);
        subscriptionViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        subscriptionViewModel.init();

        // A missing planId is stored as "0". The status table is cleared before the new row is
        // inserted.
        subscriptionViewModel.statusLiveData().observe(this, statusResponse -> {
            if (statusResponse != null && statusResponse.getStatusCode() != null && statusResponse.getStatusCode() == 200
                    && statusResponse.getData() != null) {
                if (statusResponse.getData().getPlanId() == null)
                    statusResponse.getData().setPlanId("0");
                AppDatabase.getInstance(requireContext()).subscriptionDao().clearStatus();
                AppDatabase.getInstance(requireContext()).subscriptionDao().insertStatus(statusResponse.getData());
                isSubscribed = statusResponse.getData().isSubscribed();
            }
        });


        // Only a 200 response continues; types 3 and 1 are handled, and any other type just closes
        // the progress dialog.
        subscriptionViewModel.subscribeLiveData().observe(getViewLifecycleOwner(), responseObject -> {
            sweetAlertDialog.dismiss();
            if (responseObject != null) {
                if (responseObject != null && responseObject.getStatusCode() != null) {
                    if (responseObject.getStatusCode() == 200) {
                        switch (selectedPaymentType) {
                            case 3:
                                logSuccessfulSubscription();
                                displaySuccessDialog();
                                break;

                            // this payment type needs verification unless already subscribed
                            case 1:
                                if (!isSubscribed) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("planId", planId);
                                    bundle.putInt("paymentType", selectedPaymentType);

                                    dismiss();
                                    // The settings flow hosts the verification screen in
                                    // lyt_other_frame; otherwise it uses lyt_splash_frame.
                                    if(fromSettings)
                                        LoadFragment.loadFragment(new VerifySubscriptionFragment(true), VerifySubscriptionFragment.class.getName(), requireActivity(), R.id.lyt_other_frame);
                                    else
                                        LoadFragment.loadFragment(new VerifySubscriptionFragment(false), VerifySubscriptionFragment.class.getName(), requireActivity(), R.id.lyt_splash_frame);
                                } else {
                                    logSuccessfulSubscription();
                                    displaySuccessDialog();
                                }
                                break;
                        }
                    }
                }
            }
        });




        // The response replaces the cached types, and the list is then rebuilt from the database
        // rather than from the response object.
        subscriptionViewModel.getPaymentTypesLiveData().observe(getViewLifecycleOwner(), paymentTypesResponse -> {
            if(paymentTypesResponse != null && paymentTypesResponse.getStatusCode() != null && paymentTypesResponse.getStatusCode() == 200
                    && paymentTypesResponse.getData() != null &&  paymentTypesResponse.getData().getPaymentTypesList() != null) {
                AppDatabase.getInstance(requireContext()).paymentTypesDao().clearPaymentTypes();
                AppDatabase.getInstance(requireContext()).paymentTypesDao().insertTypes(paymentTypesResponse.getData().getPaymentTypesList());
                setupPaymentSourcesRecyclerView();
            }
        });
    }

    private void logSuccessfulSubscription() {
        // Sends a "purchase" event with empty parameters to Firebase Analytics and a "Subscribe"
        // event to Facebook app events.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("purchase", params);
        AppEventsLogger logger = AppEventsLogger.newLogger(requireContext());
        logger.logEvent("Subscribe");
    }

    private void displaySuccessDialog() {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.subscribed_successfully));
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
        sweetAlertDialog.setConfirmText(getString(R.string.ok));
        // On confirm, the dialog closes, then the settings flow pops one back-stack entry while
        // other flows restart MainActivity; the sheet closes last.
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                if(fromSettings){
                    requireActivity().getSupportFragmentManager().popBackStackImmediate();
                }else {
                    goToMainPage();
                }
                dismiss();
            }
        });
    }

    private void goToMainPage() {
        Intent intent = new Intent(requireContext(), MainActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity that is already at the top of the task;
        // the hosting activity is then finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        requireActivity().finish();
    }

    private void setupPaymentSourcesRecyclerView() {
        // Each call re-reads the table and installs a new adapter, replacing any list shown
        // earlier.
        List<Payment> list = AppDatabase.getInstance(requireContext()).paymentTypesDao().getPaymentTypes();
        paymentTypesToSubscribeAdapter = new PaymentTypesToSubscribeAdapter(requireContext(), list, this);
        rvPaymentSources.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        rvPaymentSources.setAdapter(paymentTypesToSubscribeAdapter);
    }


    @Override
    public void onPaymentTypeItemClick(int id, int position) {
        // The request is sent first; selectedPaymentType is recorded for the observer, which only
        // reads it when the response comes back.
        callSubscribeAPI(id);
        selectedPaymentType= id;
    }

    private void callSubscribeAPI(int id) {
        RequestBody body;
        // Offline, a network error dialog is shown and neither the progress dialog nor a request
        // starts.
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            JSONObject jsonObject = new JSONObject();
            // The body carries the type id and the parsed plan; for example, id 3 and planId "12"
            // give {"paymentType":3,"planId":12}.
            try {
                jsonObject.put("paymentType", id);
                jsonObject.put("planId", Integer.parseInt(planId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sweetAlertDialog.show();
            body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            // The result arrives through subscribeLiveData, whose observer in init dismisses the
            // progress dialog shown just above.
            subscriptionViewModel.subscribe(body);
        }
    }

    private void callSubscriptionStatusAPI() {
        // Skipped when offline, leaving isSubscribed at its last value.
        if (Utils.isNetworkAvailable(requireContext())) {
            subscriptionViewModel.getSubscriptionStatus();
        }
    }
}

/*
 * Lets the user switch the payment type of a subscription, using types read from the local
 * database. Optional arguments supply the plan id and the type currently in use, which is kept in
 * a static field. onViewCreated binds the views, subscribes to SubscriptionViewModel's LiveData,
 * fills the list and sets the back listener, in that order. Tapping a type records it as pending
 * and sends the change request. The current type is replaced only when the response reports status
 * 200, after which the list is redrawn and a confirmation dialog appears.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.PaymentTypesAdapter;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.pojo.Payment;
import com.pridalio.storyrbt.viewmodels.SubscriptionViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSourceFragment extends Fragment implements OnRecyclerItemClickListener.onPaymentTypeItemClickListener {

    private AppPreferences preferences;
    private PaymentTypesAdapter paymentTypesAdapter;
    private SweetAlertDialog sweetAlertDialog, paymentTypeChangedDialog;
    private CircleImageView civPicture;
    private SubscriptionViewModel subscriptionViewModel;
    private String planId;
    /**
     * Because this field is static, one value is shared by every instance and can be read from
     * other classes. It is set from the arguments and overwritten after a successful change.
     */
    public static int currentPaymentTypeId;
    /**
     * Holds the last tapped type until the server confirms it, so that the observer knows which id
     * to make current.
     */
    private int selectedPaymentTypeId;

    private AppCompatImageView ivBack;
    private TextView tvSourceMessage;
    private RecyclerView rvPaymentSources;

    public PaymentSourceFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_source, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional. Without them planId stays null and currentPaymentTypeId keeps
        // whatever static value it already had, which is 0 the first time.
        if (getArguments() != null) {
            planId = getArguments().getString("planId");
            currentPaymentTypeId = getArguments().getInt("paymentType");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must come first because it assigns rvPaymentSources and ivBack, which the next two
        // calls use.
        init(view);
        setupPaymentSourcesRecyclerView();
        setLayoutListeners();
    }

    private void setLayoutListeners() {
        // Back pops this fragment off the activity's back stack immediately, leaving the activity
        // open.
        ivBack.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStackImmediate());
    }

    private void setupPaymentSourcesRecyclerView() {
        // The payment types are read synchronously from the database while the view is being set
        // up.
        List<Payment> paymentTypes = AppDatabase.getInstance(requireContext())
                .paymentTypesDao().getPaymentTypes();

        paymentTypesAdapter = new PaymentTypesAdapter(requireContext(), paymentTypes, this);
        rvPaymentSources.setLayoutManager(new LinearLayoutManager(requireContext(),
                RecyclerView.VERTICAL, false));
        rvPaymentSources.setAdapter(paymentTypesAdapter);
    }

    private void init(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        civPicture = view.findViewById(R.id.civPicture);
        rvPaymentSources = view.findViewById(R.id.rv_payment_sources);
        tvSourceMessage = view.findViewById(R.id.tv_source_message);

        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(),
                R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);

        preferences = new AppPreferences(requireContext());

        // Unlike the other screens, only null is checked here, so an empty stored path is still
        // passed to downloadImage.
        if (preferences.getString("imagePath") != null)
            ImageUtils.downloadImage(requireContext(),
                    preferences.getString("imagePath"), civPicture, false);

        subscriptionViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        subscriptionViewModel.init();
        // The observer always hides the progress dialog first. A null response, a missing status
        // code or a non-200 status leaves the current type unchanged and shows nothing.
        subscriptionViewModel.changePaymentTypeLiveData().observe(getViewLifecycleOwner(), response -> {
            sweetAlertDialog.dismiss();
            if (response != null)
                if (response.getStatusCode() != null)
                    if (response.getStatusCode() == 200) {
                        // For example, if the current type is 1 and the user taps 2, a 200
                        // response sets currentPaymentTypeId to 2 and redraws every row. On
                        // failure it stays 1.
                        currentPaymentTypeId = selectedPaymentTypeId;
                        paymentTypesAdapter.notifyDataSetChanged();
                        paymentTypeChangedDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.NORMAL_TYPE);
                        paymentTypeChangedDialog.setTitleText(getString(R.string.payment_type));
                        paymentTypeChangedDialog.setContentText(getString(R.string.payment_type_changed));
                        paymentTypeChangedDialog.setCancelable(true);
                        // This dialog can be cancelled, and its OK button simply closes it.
                        paymentTypeChangedDialog.setConfirmButton(getString(R.string.ok), Dialog::dismiss);
                        paymentTypeChangedDialog.show();
                    }
        });
    }

    @Override
    public void onPaymentTypeItemClick(int paymentTypeId, int position) {
        // The pending id is recorded even when the device is offline. In that case no response
        // arrives, so the current type does not change.
        callChangePaymentApi(paymentTypeId);
        selectedPaymentTypeId = paymentTypeId;
    }

    private void callChangePaymentApi(int paymentTypeId) {
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            JSONObject body = new JSONObject();
            try {
                // The request body contains only {"paymentType": <id>}.
                body.put("paymentType", paymentTypeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The progress dialog is shown before the request so that it is up by the time the
            // observer hides it.
            RequestBody requestBody = RequestBody.create(Utils.mediaType(), body.toString());
            sweetAlertDialog.show();
            subscriptionViewModel.changePaymentType(requestBody);
        }
    }
}

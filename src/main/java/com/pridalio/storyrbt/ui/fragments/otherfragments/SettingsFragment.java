/*
 * Shows the user's subscription settings and sends them on to the payment source, plan selection
 * and language screens or to the PIN activity. init finds the views, builds the shared progress
 * dialog and observes every SubscriptionViewModel LiveData with the view lifecycle owner.
 * onResume, unless the "inReview" preference is set, starts the waiting-PIN, payment type, plans
 * and status requests; the local plan and status tables decide which requests run and whether a
 * progress dialog shows. On a 200 response the observers fill planId, date, subscriptionStatus and
 * selectedPaymentTypeId, which the click listeners and the toggle methods then read.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.LoadFragment;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.pojo.SubscriptionPlan;
import com.pridalio.storyrbt.pojo.SubscriptionStatus;
import com.pridalio.storyrbt.ui.activities.BhutanPINVerificationActivity;
import com.pridalio.storyrbt.viewmodels.SubscriptionViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    private AppCompatImageView ivBack;
    private TextView tvSettingsTitle;
    private ConstraintLayout lytDeactivate, lytChangePlan, lytPaymentSources, lytLanguages;
    private TextView tvSubscriptionExpiryDate, tv_select_plan,
            tvSubscriptionExpiryMessage, tvActiveStatus
            , tvNextSubscriptionMessage, tvNextSubscriptionDate;
    private SubscriptionViewModel subscriptionViewModel;
    /**
     * planId and date are copied from the latest status in populateSettings; date holds the raw
     * valid-till string and goes through Utils.formatStringDate before it is shown.
     */
    private String planId, date;
    private CircleImageView civPicture;
    /**
     * sweetAlertDialog is one progress dialog that all request methods share.
     * deactivateSubscriptionDialog is built anew on each deactivate tap and then reused as the
     * wait indicator for the request it starts.
     */
    private SweetAlertDialog sweetAlertDialog, deactivateSubscriptionDialog;
    /**
     * Filled from the current payment type response and passed to PaymentSourceFragment; it is 0
     * until that response arrives.
     */
    private int selectedPaymentTypeId;
    private AppPreferences preferences;
    /**
     * Set only by the status observer, not when onResume shows the stored status, so it is null
     * until a network status arrives; the Bhutan toggle and the unsubscribe observer read it.
     */
    private SubscriptionStatus subscriptionStatus;
    /**
     * Where the messages use this plan's name, they fall back to an empty string when the plan or
     * its name is null.
     */
    private SubscriptionPlan currentPlan;
    private Button btnEnterPin;
    private TextView tvSelectedSource;

    public SettingsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saveInstanceState) {
        // With a null parent the root's layout attributes are not resolved against the container;
        // the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_settings, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run first, because every listener set next refers to a view that init looks
        // up.
        init(view);
        setLayoutListeners();
    }

    /**
     * Does nothing when offline, where the other request methods show a network error; the answer
     * comes back through the checkWaitingPinLiveData observer, which shows or hides btnEnterPin.
     */
    private void callCheckWaitingPinApi() {
        if (Utils.isNetworkAvailable(requireContext())) {
            if (subscriptionViewModel != null) {
                subscriptionViewModel.checkWaitingPin();
            }
        }
    }

    private void setLayoutListeners() {
        // Back finishes the whole host activity rather than popping this fragment.
        ivBack.setOnClickListener(v -> requireActivity().finish());

        lytPaymentSources.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The current planId and payment type id go with the navigation. They stay at their
            // defaults (null and 0) until a status and a payment type response arrive.
            bundle.putString("planId", planId);
            bundle.putInt("paymentType", selectedPaymentTypeId);
            LoadFragment.loadFragmentWithData(new PaymentSourceFragment(), PaymentSourceFragment.class.getName(), requireActivity(), bundle, R.id.lyt_other_frame);
        });

        lytChangePlan.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("planId", planId);
            // Passes the current planId, which is "0" when the status had no plan and null before
            // any status has been shown.
            LoadFragment.loadFragmentWithData(new PlanSelectionFragment(true), PlanSelectionFragment.class.getName(), requireActivity(), bundle, R.id.lyt_other_frame);
        });

        lytDeactivate.setOnClickListener(v -> {
            // The dialog cannot be dismissed by touching outside it. "No" closes it, and "Yes"
            // calls callDeactivateAPI, which turns this same dialog into a progress indicator.
            deactivateSubscriptionDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.NORMAL_TYPE);
            deactivateSubscriptionDialog.setTitleText(getString(R.string.deactivate_subscription));
            deactivateSubscriptionDialog.setContentText(getString(R.string.deactivate_prompt));
            deactivateSubscriptionDialog.setCancelable(false);
            deactivateSubscriptionDialog.setCancelButton(getString(R.string.No), Dialog::dismiss);
            deactivateSubscriptionDialog.setConfirmButton(getString(R.string.Yes), sweetAlertDialog -> callDeactivateAPI());
            deactivateSubscriptionDialog.show();
        });

        lytLanguages.setOnClickListener(v -> {
            LoadFragment.loadFragment(new LanguagesFragment(), LanguagesFragment.class.getName(), requireActivity(), R.id.lyt_other_frame);
        });

        btnEnterPin.setOnClickListener(v -> {
            startActivity(new Intent(requireContext(), BhutanPINVerificationActivity.class));
        });

    }

    /**
     * Needs deactivateSubscriptionDialog to exist, as it does after a deactivate tap. The result
     * comes back through the bhutanUnsubscribeLiveData observer, which dismisses the dialog.
     */
    private void callBhutanUnsubscribeAPI() {
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            deactivateSubscriptionDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
            deactivateSubscriptionDialog.setContentText(getString(R.string.please_wait));
            deactivateSubscriptionDialog.setCancelText("");
            subscriptionViewModel.bhutanUnsubscribe();
        }
    }

    private void callDeactivateAPI() {
        // The body sent is {"planId":0,"clientType":2}. With a constant non-null key and int
        // values, put does not throw, so the catch is not reached here.
        JSONObject params = new JSONObject();
        try {
            params.put("planId", 0);
            params.put("clientType", 2);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        // The network check runs only after the JSON is built; when offline, only the error dialog
        // is shown and no request is made.
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            // The JSON text becomes the request body, typed with the media type that
            // Utils.mediaType() returns.
            RequestBody cancelSubscriptionParams = RequestBody.create(Utils.mediaType(), params.toString());
            // Switches the open confirm dialog to a spinner and blanks the cancel text, so the
            // user waits until the changeSubscription observer dismisses it.
            deactivateSubscriptionDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
            deactivateSubscriptionDialog.setContentText(getString(R.string.please_wait));
            deactivateSubscriptionDialog.setCancelText("");
            subscriptionViewModel.changeSubscription(cancelSubscriptionParams);
        }
    }

    private void init(View v) {
        ivBack = v.findViewById(R.id.iv_back);
        civPicture = v.findViewById(R.id.civPicture);
        tvSettingsTitle = v.findViewById(R.id.tv_settings_title);
        lytChangePlan = v.findViewById(R.id.lyt_change_plan);
        lytDeactivate = v.findViewById(R.id.lyt_deactivate);
        lytLanguages = v.findViewById(R.id.lyt_languages);
        tvSubscriptionExpiryDate = v.findViewById(R.id.tv_subscription_expiry_date);
        tv_select_plan = v.findViewById(R.id.tv_select_plan);
        tvSubscriptionExpiryMessage = v.findViewById(R.id.tv_subscription_expiry_message);
        tvActiveStatus = v.findViewById(R.id.tv_active_status);
        tvNextSubscriptionMessage = v.findViewById(R.id.tv_next_subscription_message);
        tvNextSubscriptionDate = v.findViewById(R.id.tv_next_subscription_date);
        btnEnterPin = v.findViewById(R.id.btn_enter_pin);
        lytPaymentSources = v.findViewById(R.id.lyt_payment_sources);
        tvSelectedSource = v.findViewById(R.id.tv_selected_source);

        // The labels start cleared and hidden; populateSettings and the observers make them
        // visible only once they have data to show.
        tvSelectedSource.setText("");
        tvSubscriptionExpiryDate.setVisibility(View.GONE);
        lytDeactivate.setVisibility(View.GONE);
        tvSubscriptionExpiryMessage.setVisibility(View.GONE);
        tvActiveStatus.setVisibility(View.GONE);

        // The request methods show this dialog and every observer except the waiting-PIN one
        // dismisses it. Because it is shared, the first response to arrive closes it, even while
        // other requests are still pending.
        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);

        // Scoped to this fragment, so the view model outlives a recreated view; init() is called
        // each time the view is created.
        subscriptionViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        subscriptionViewModel.init();
        // On a 200 response the cached plan table is replaced: it is cleared first, so plans
        // missing from the response do not linger for getPlanById to find.
        subscriptionViewModel.plansLiveData().observe(getViewLifecycleOwner(), plansResponse -> {
            sweetAlertDialog.dismiss();
            if (plansResponse != null && plansResponse.getStatusCode() != null && plansResponse.getStatusCode() == 200) {
                // Cache the plans
                AppDatabase.getInstance(requireContext()).plansDao().clearPlans();
                AppDatabase.getInstance(requireContext()).plansDao().insertAll(plansResponse.getData().getPlans());
            }
        });

        // populateSettings may overwrite a null planId with "0" on the response object before it
        // is stored, so subscriptionStatus carries "0" as well.
        subscriptionViewModel.statusLiveData().observe(getViewLifecycleOwner(), subscriptionStatusResponse -> {
            sweetAlertDialog.dismiss();
            if (subscriptionStatusResponse != null && subscriptionStatusResponse.getStatusCode() != null && subscriptionStatusResponse.getStatusCode() == 200 && subscriptionStatusResponse.getData() != null) {
                populateSettings(subscriptionStatusResponse.getData());
                subscriptionStatus = subscriptionStatusResponse.getData();
            }
        });

        // Both dialogs are closed on every response. Only a 200 response with data switches the
        // screen to the inactive state, with deactivate hidden and change plan shown, and shows
        // the server's message in a success dialog.
        subscriptionViewModel.changeSubscriptionLiveData().observe(getViewLifecycleOwner(), changeSubscriptionStatus -> {
            sweetAlertDialog.dismiss();
            deactivateSubscriptionDialog.dismiss();
            if (changeSubscriptionStatus != null && changeSubscriptionStatus.getStatusCode() != null && changeSubscriptionStatus.getStatusCode() == 200 && changeSubscriptionStatus.getData() != null) {
                toggleUCellSubscriptionInfo(false);
                SweetAlertDialog sweetAlertDialogSuccess = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
                sweetAlertDialogSuccess.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
                sweetAlertDialogSuccess.setTitleText(changeSubscriptionStatus.getData().getMessage());
                sweetAlertDialogSuccess.setCancelable(false);
                sweetAlertDialogSuccess.setConfirmText(getString(R.string.ok));
                sweetAlertDialogSuccess.show();
                sweetAlertDialogSuccess.setConfirmClickListener(Dialog::dismiss);
            }
        });

        // On 200 this shows the not-subscribed layout with quota, then a success message built
        // from the app name and the valid-till date of the last network status.
        subscriptionViewModel.bhutanUnsubscribeLiveData().observe(getViewLifecycleOwner(), bhutanUnsubscriptionModel -> {
            sweetAlertDialog.dismiss();
            deactivateSubscriptionDialog.dismiss();
            if (bhutanUnsubscriptionModel != null && bhutanUnsubscriptionModel.getStatusCode() != null && bhutanUnsubscriptionModel.getStatusCode() == 200) {
                toggleBhutanSubscriptionInfo(false, true);
                SweetAlertDialog sweetAlertDialogSuccess = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
                sweetAlertDialogSuccess.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
                sweetAlertDialogSuccess.setTitleText(String.format(getString(R.string.unsubscribed_successfully), getString(R.string.app_name), Utils.formatStringDate(subscriptionStatus.getSubscribtionValidTill(), false)));
                sweetAlertDialogSuccess.setCancelable(false);
                sweetAlertDialogSuccess.setConfirmText(getString(R.string.ok));
                sweetAlertDialogSuccess.show();
                sweetAlertDialogSuccess.setConfirmClickListener(Dialog::dismiss);
            }
        });

        // A missing name leaves the label empty; the id is kept for the payment-sources
        // navigation.
        subscriptionViewModel.currentPaymentTypeLiveData().observe(getViewLifecycleOwner(), currentPaymentTypeResponse -> {
            sweetAlertDialog.dismiss();
            if (currentPaymentTypeResponse != null && currentPaymentTypeResponse.getStatusCode() != null && currentPaymentTypeResponse.getStatusCode() == 200 && currentPaymentTypeResponse.getData() != null) {
                tvSelectedSource.setText(currentPaymentTypeResponse.getData().getName() != null ? currentPaymentTypeResponse.getData().getName() : "");
                selectedPaymentTypeId = currentPaymentTypeResponse.getData().getId();
            }
        });

        // This observer does not touch sweetAlertDialog, since callCheckWaitingPinApi never shows
        // it; a response other than 200 leaves the button as it was.
        subscriptionViewModel.checkWaitingPinLiveData().observe(getViewLifecycleOwner(), response -> {
            if (response != null && response.getStatusCode() != null && response.getStatusCode() == 200 && response.getData() != null) {
                if (response.getData().isWaitingPin()) {
                    btnEnterPin.setVisibility(View.VISIBLE);
                } else {
                    btnEnterPin.setVisibility(View.GONE);
                }
            }
        });
        // In review mode the plan change and deactivate rows are hidden here, and onResume hides
        // them again on every resume.
        preferences = new AppPreferences(requireContext());
        if (preferences.getBoolean("inReview")) {
            lytChangePlan.setVisibility(View.GONE);
            lytDeactivate.setVisibility(View.GONE);
        }

        // The profile picture is loaded only when a stored image path exists.
        if (preferences.getString("imagePath") != null) {
            ImageUtils.downloadImage(requireContext(), preferences.getString("imagePath"), civPicture, false);
        }

    }

    /**
     * The quotaExceeded flag picks the green "active" or the app-colored "inactive" label and
     * whether the payment sources row shows; isSubscribed then picks the deactivate row and the
     * message. For example, the unsubscribe observer calls (false, true): the label reads active,
     * payment sources and change plan show, deactivate hides, and the expiry message and date
     * show.
     */
    private void toggleBhutanSubscriptionInfo(boolean isSubscribed, boolean quotaExceeded) {
        if (date != null) {
            // The same date fills both date views, formatted with the flag false for the expiry
            // view and true for the next-subscription view; a null date leaves their text
            // unchanged.
            tvSubscriptionExpiryDate.setText(Utils.formatStringDate(date, false));
            tvNextSubscriptionDate.setText(Utils.formatStringDate(date, true));

        }
        if (quotaExceeded) {
            lytPaymentSources.setVisibility(View.VISIBLE);
            lytChangePlan.setVisibility(View.VISIBLE);
            tv_select_plan.setText(getString(R.string.change_subscription_plan));
            tvActiveStatus.setVisibility(View.VISIBLE);
            tvActiveStatus.setText(getString(R.string.subscription_active));
            tvActiveStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_green_color));

        } else {
            lytChangePlan.setVisibility(View.VISIBLE);
            tv_select_plan.setText(getString(R.string.plan_selection));
            lytPaymentSources.setVisibility(View.GONE);
            tvActiveStatus.setVisibility(View.VISIBLE);
            tvActiveStatus.setText(getString(R.string.subscription_inactive));
            tvActiveStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        }
        if (isSubscribed) {
            tvSubscriptionExpiryMessage.setVisibility(View.VISIBLE);
            lytDeactivate.setVisibility(View.VISIBLE);
            if (quotaExceeded) {
                lytPaymentSources.setVisibility(View.VISIBLE);
                tvSubscriptionExpiryDate.setVisibility(View.VISIBLE);
                // Needs subscriptionStatus and its nextPlanId to be non-null; a next plan that
                // differs from the current one adds the "will start" message and its date.
                if (!subscriptionStatus.getNextPlanId().equals(subscriptionStatus.getPlanId())) {
                    tvSubscriptionExpiryMessage.setText(String.format(getString(R.string.your_1_s_subscription_plan_will_expire_in), currentPlan != null && currentPlan.getName() != null ? currentPlan.getName() : ""));
                    tvNextSubscriptionMessage.setVisibility(View.VISIBLE);
                    tvNextSubscriptionDate.setVisibility(View.VISIBLE);
                    // Looks up the next plan in the local plan table, which the plans observer
                    // fills.
                    SubscriptionPlan plan = AppDatabase.getInstance(requireContext()).plansDao().getPlanById(subscriptionStatus.getNextPlanId());
                    tvNextSubscriptionMessage.setText(String.format(getString(R.string.your_1_s_subscription_plan_will_start_in), plan.getName()));
                } else {
                    tvSubscriptionExpiryMessage.setText(String.format(getString(R.string.your_1_s_subscription_plan_will_be_renewed), currentPlan != null && currentPlan.getName() != null ? currentPlan.getName() : ""));
                    tvNextSubscriptionMessage.setVisibility(View.GONE);
                    tvNextSubscriptionDate.setVisibility(View.GONE);
                }
            } else {
                tvNextSubscriptionMessage.setVisibility(View.GONE);
                tvNextSubscriptionDate.setVisibility(View.GONE);
                tvSubscriptionExpiryMessage.setText(String.format(getString(R.string.refill_balance_to_renew), currentPlan != null && currentPlan.getName() != null ? currentPlan.getName() : ""));
                tvSubscriptionExpiryDate.setVisibility(View.GONE);
            }
        } else {
            tvNextSubscriptionMessage.setVisibility(View.GONE);
            tvNextSubscriptionDate.setVisibility(View.GONE);
            lytDeactivate.setVisibility(View.GONE);
            tvSubscriptionExpiryMessage.setVisibility(View.VISIBLE);
            if (quotaExceeded) {
                lytPaymentSources.setVisibility(View.VISIBLE);
                tvSubscriptionExpiryMessage.setText(String.format(getString(R.string.your_1_s_subscription_plan_will_expire_in), currentPlan != null && currentPlan.getName() != null ? currentPlan.getName() : ""));
                tvSubscriptionExpiryDate.setVisibility(View.VISIBLE);
            } else {
                tvSubscriptionExpiryMessage.setVisibility(View.GONE);
                tvSubscriptionExpiryDate.setVisibility(View.GONE);
                lytPaymentSources.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same label logic as the Bhutan version, but without the payment sources row or the
     * next-plan message; the date is formatted with true when the plan will renew and with false
     * when it will expire.
     */
    private void toggleRobiSubscriptionInfo(boolean isSubscribed, boolean quotaExceeded) {
        if (quotaExceeded) {
            lytChangePlan.setVisibility(View.VISIBLE);
            tv_select_plan.setText(getString(R.string.change_subscription_plan));
            tvActiveStatus.setVisibility(View.VISIBLE);
            tvActiveStatus.setText(getString(R.string.subscription_active));
            tvActiveStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_green_color));
        } else {
            lytChangePlan.setVisibility(View.VISIBLE);
            tv_select_plan.setText(getString(R.string.plan_selection));
            tvActiveStatus.setVisibility(View.VISIBLE);
            tvActiveStatus.setText(getString(R.string.subscription_inactive));
            tvActiveStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        }
        if (isSubscribed) {
            tvSubscriptionExpiryMessage.setVisibility(View.VISIBLE);
            lytDeactivate.setVisibility(View.VISIBLE);
            if (quotaExceeded) {
                tvSubscriptionExpiryDate.setVisibility(View.VISIBLE);
                if (date != null) {
                    tvSubscriptionExpiryDate.setText(Utils.formatStringDate(date, true));
                }
                tvSubscriptionExpiryMessage.setText(String.format(getString(R.string.your_1_s_subscription_plan_will_be_renewed), currentPlan != null && currentPlan.getName() != null ? currentPlan.getName() : ""));
            } else {
                tvSubscriptionExpiryMessage.setText(String.format(getString(R.string.refill_balance_to_renew), currentPlan != null && currentPlan.getName() != null ? currentPlan.getName() : ""));
                tvSubscriptionExpiryDate.setVisibility(View.GONE);
            }
        } else {
            lytDeactivate.setVisibility(View.GONE);
            tvSubscriptionExpiryMessage.setVisibility(View.VISIBLE);
            if (quotaExceeded) {
                tvSubscriptionExpiryMessage.setText(String.format(getString(R.string.your_1_s_subscription_plan_will_expire_in), currentPlan != null && currentPlan.getName() != null ? currentPlan.getName() : ""));
                tvSubscriptionExpiryDate.setVisibility(View.VISIBLE);
                if (date != null) {
                    tvSubscriptionExpiryDate.setText(Utils.formatStringDate(date, false));
                }
            } else {
                tvSubscriptionExpiryMessage.setVisibility(View.GONE);
                tvSubscriptionExpiryDate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the expiry date in both cases and shows either change plan or deactivate, never both;
     * tvActiveStatus is left alone, so it stays hidden as init set it.
     */
    private void toggleUCellSubscriptionInfo(boolean isSubscribed) {
        tvSubscriptionExpiryDate.setVisibility(View.GONE);
        tvSubscriptionExpiryMessage.setVisibility(View.VISIBLE);
        if (!isSubscribed) {
            lytChangePlan.setVisibility(View.VISIBLE);
            lytDeactivate.setVisibility(View.GONE);
            tvSubscriptionExpiryMessage.setText(getString(R.string.subscription_inactive));
        } else {
            lytChangePlan.setVisibility(View.GONE);
            lytDeactivate.setVisibility(View.VISIBLE);
            tvSubscriptionExpiryMessage.setText(getString(R.string.subscription_active));
        }
    }

    /**
     * A null planId is replaced by "0" on the object passed in, so the caller's copy changes too.
     * date and planId are cached for navigation, and only isSubscribed affects what is shown.
     */
    private void populateSettings(SubscriptionStatus subscribedStatus) {
        if (subscribedStatus.getPlanId() == null)
            subscribedStatus.setPlanId("0");
        date = subscribedStatus.getSubscribtionValidTill();
        planId = subscribedStatus.getPlanId();
        toggleUCellSubscriptionInfo(subscribedStatus.isSubscribed());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read but not used; planId stays null until a status is shown.
        getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // preferences is set in init during onViewCreated, which the fragment lifecycle runs
        // before onResume.
        if (preferences.getBoolean("inReview")) {
            lytChangePlan.setVisibility(View.GONE);
            lytDeactivate.setVisibility(View.GONE);
        } else {
            callCheckWaitingPinApi();
            callCurrentPaymentTypeAPI();
            // Check if the plans exist in db
            if (AppDatabase.getInstance(requireContext()).plansDao().getAllPlans() == null || AppDatabase.getInstance(requireContext()).plansDao().getAllPlans().size() == 0) {
                callPlansAPI();
                callSubscriptionStatusAPI(false);
            } else {
                // Check if the subscription status exists in db
                if (AppDatabase.getInstance(requireContext()).subscriptionDao().getSubscriptionStatus() != null) {
                    populateSettings(AppDatabase.getInstance(requireContext()).subscriptionDao().getSubscriptionStatus());
                    callSubscriptionStatusAPI(false);
                } else
                    callSubscriptionStatusAPI(true);
            }
        }
    }

    private void callPlansAPI() {
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            sweetAlertDialog.show();
            subscriptionViewModel.getSubscriptionPlans();
        }
    }

    private void callCurrentPaymentTypeAPI() {
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
            // When offline, the source label is cleared so no stale payment name stays on screen.
            tvSelectedSource.setText("");
        } else {
            sweetAlertDialog.show();
            subscriptionViewModel.getCurrentPaymentType();
        }
    }

    /**
     * displayDialog controls only the progress dialog; the result always comes back through the
     * status observer.
     */
    private void callSubscriptionStatusAPI(boolean displayDialog) {
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            if (displayDialog)
                sweetAlertDialog.show();
            subscriptionViewModel.getSubscriptionStatus();
        }
    }
}

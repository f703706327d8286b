/*
 * Shows the subscription plans fetched through SubscriptionViewModel, asks the user to confirm
 * one, sends a subscribe request, and then returns either to the previous screen or to
 * MainActivity. onCreateView calls init, which fills the view fields and registers three LiveData
 * observers. onViewCreated then starts the plans request, so the observers are in place before any
 * response arrives. Plan and status responses with code 200 are cached in AppDatabase. The status
 * result also updates the static selectedPlanId, which onCreate and onDestroy reset.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.SubscriptionPlansAdapter;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.pojo.SubscriptionPlan;
import com.pridalio.storyrbt.pojo.SubscriptionStatus;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.fragments.bottomsheetfragments.PaymentSourceBottomSheetFragment;
import com.pridalio.storyrbt.viewmodels.SubscriptionViewModel;

import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the plan click listener: initPlansRecyclerView hands this fragment to
 * SubscriptionPlansAdapter, and each tap comes back through onSubscriptionPlanItemClick.
 */
public class PlanSelectionFragment extends Fragment implements OnRecyclerItemClickListener.onSubscriptionPlanItemClickListener {

    private ConstraintLayout lytPlans;
    private AppCompatImageView ivBack;
    private AppCompatTextView tvSkip;
    private TextView tvPlanSelection, tvSelectPlanMessage;
    private RecyclerView rvSubscriptionTypes;
    private ProgressBar pbLoadingPlans;
    private CheckBox cbTerms;

    /**
     * Latest plan list from a plans response with status code 200.
     */
    private List<SubscriptionPlan> planList;
    private SubscriptionPlansAdapter subscriptionPlansAdapter;

    /**
     * One progress dialog, reused for every subscribe request. It is shown by callSubscribeAPI and
     * dismissed whenever the changeSubscription observer fires, including on a null or failed
     * response.
     */
    private SweetAlertDialog sweetAlertDialog;
    private SubscriptionViewModel subscriptionViewModel;
    /**
     * Last status received with code 200 and non-null data; the same object is also written to the
     * database.
     */
    private SubscriptionStatus subscriptionStatus;

    /**
     * Static, so every instance shares it and it outlives this fragment. onCreate sets it from the
     * "planId" argument. The status observer forces it to "0" when the user is not subscribed.
     * onDestroy clears it to "".
     */
    public static String selectedPlanId;
    /**
     * Id of the plan confirmed in the dialog, set just before the subscribe request is built.
     */
    private String clickedPlanId;
    /**
     * True when the screen is opened from settings. It hides Skip, makes a successful subscription
     * pop back instead of starting MainActivity, and is forwarded to the payment-source sheet.
     */
    private boolean fromSettings;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The flag is not put into the arguments; it is kept in the saved state, so a fragment
     * re-created by the system with the no-arg constructor gets it back in onCreate.
     */
    public PlanSelectionFragment(boolean fromSettings) {
        this.fromSettings = fromSettings;
    }

    /**
     * Used when the system re-creates the fragment. fromSettings stays false here until onCreate
     * restores it from the saved state.
     */
    public PlanSelectionFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state, so the value set by the constructor is kept.
        if (savedInstanceState != null)
            fromSettings = savedInstanceState.getBoolean("fromSettings");
        // Without arguments the shared selection starts as "", so a value left over from another
        // instance does not carry over.
        if (getArguments() != null) {
            selectedPlanId = getArguments().getString("planId");
        } else {
            selectedPlanId = "";
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromSettings", fromSettings);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_plan_selection, container, false);
        // init has to run here, before onViewCreated, because callPlansAPI's result is delivered
        // only to observers that init registers.
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        setLayoutListeners();
        // onViewCreated runs each time the view is created, so coming back to this fragment from
        // the back stack requests the plans again.
        callPlansAPI();
    }

    private void callPlansAPI() {
        // When offline, the progress bar is never shown and no request is made; the user sees only
        // the error dialog.
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            pbLoadingPlans.setVisibility(View.VISIBLE);
            subscriptionViewModel.getSubscriptionPlans();
        }
    }

    private void setLayoutListeners() {
        ivBack.setOnClickListener(v -> {
            // Pops the top back stack entry of the activity's fragment manager at once instead of
            // scheduling the pop.
            requireActivity().getSupportFragmentManager().popBackStackImmediate();
        });
        tvSkip.setOnClickListener(v -> {
            goToMainPage();
        });
    }

    private void init(View view) {
        lytPlans = view.findViewById(R.id.lyt_plans);
        ivBack = view.findViewById(R.id.iv_back);
        tvSkip = view.findViewById(R.id.tv_skip);
        tvPlanSelection = view.findViewById(R.id.tv_plan_selection);
        tvSelectPlanMessage = view.findViewById(R.id.tv_select_plan_message);
        rvSubscriptionTypes = view.findViewById(R.id.rv_subscription_types);
        pbLoadingPlans = view.findViewById(R.id.pb_loading_plans);
        cbTerms = view.findViewById(R.id.cb_terms);

        // When opened from settings, the Skip route to MainActivity is removed and only the back
        // arrow leaves the screen.
        if (fromSettings) {
            tvSkip.setVisibility(View.GONE);
        }

        // Built once per view and made non-cancellable, so the user cannot dismiss it while a
        // subscribe request is running.
        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);
        // ViewModelProvider(this) scopes the ViewModel to the fragment, so a re-created view
        // receives the same instance.
        subscriptionViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        subscriptionViewModel.init();

        // The observers are tied to the view lifecycle, so they are removed when the view is
        // destroyed and do not pile up when init runs again.
        subscriptionViewModel.statusLiveData().observe(getViewLifecycleOwner(), response -> {
            if (response != null) {
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    if (response.getData() != null) {
                        // A missing plan id is stored as "0" before caching. For example, a status
                        // with planId null is saved with planId "0".
                        if (response.getData().getPlanId() == null) {
                            response.getData().setPlanId("0");
                        }
                        // Clears the cached status, then inserts this one, so the stored status
                        // follows the latest successful response.
                        AppDatabase.getInstance(requireContext()).subscriptionDao().clearStatus();
                        AppDatabase.getInstance(requireContext()).subscriptionDao().insertStatus(response.getData());
                        subscriptionStatus = response.getData();
                        // A status that is not subscribed resets the shared selection to "0" and
                        // redraws the list. The null check covers a status that arrives before the
                        // plans have built the adapter.
                        if (!response.getData().isSubscribed()) {
                            selectedPlanId = "0";
                            if (subscriptionPlansAdapter != null)
                                subscriptionPlansAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        subscriptionViewModel.plansLiveData().observe(getViewLifecycleOwner(), response -> {
            // The progress bar is hidden on every response, a failed one included.
            pbLoadingPlans.setVisibility(View.GONE);
            if (response != null) {
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    // On every 200 response the adapter is rebuilt from scratch rather than
                    // updated in place.
                    initPlansRecyclerView(response.getData().getPlans());
                    planList = response.getData().getPlans();
                    // Clears the plans table before inserting, so the stored plans are replaced by
                    // this response's list.
                    AppDatabase.getInstance(requireContext()).plansDao().clearPlans();
                    AppDatabase.getInstance(requireContext()).plansDao().insertAll(response.getData().getPlans());
                }
            }
        });

        subscriptionViewModel.changeSubscriptionLiveData().observe(getViewLifecycleOwner(), response -> {
            // Dismissed before any check, so the progress dialog also closes on a null or failed
            // response.
            sweetAlertDialog.dismiss();
            if (response != null) {
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    if (response.getData() != null) {
                        //region Analytics Event
                        FirebaseAnalytics.getInstance(requireContext()).logEvent(FirebaseAnalytics.Event.PURCHASE, new Bundle());
                        AppEventsLogger.newLogger(requireContext()).logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE);
                        //endregion
                        String text;
                        // A pending subscription gets a different message; what happens after the
                        // user confirms is the same in both cases.
                        if (response.getData().isPending()) {
                            text = getString(R.string.subscription_pending_message);
                        } else {
                            text = getString(R.string.successfully_subscribed);
                        }
                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
                        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
                        sweetAlertDialog.setTitleText(text);
                        sweetAlertDialog.setCancelable(false);
                        sweetAlertDialog.show();
                        sweetAlertDialog.setConfirmText(getString(R.string.ok));
                        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                // Refreshes the status so the cache and selectedPlanId reflect the
                                // new subscription. Without a network this is skipped silently.
                                callSubscriptionStatusAPI();
                                // From settings the user goes back to the previous screen;
                                // otherwise MainActivity is started and the current activity is
                                // finished.
                                if (fromSettings) {
                                    requireActivity().getSupportFragmentManager().popBackStackImmediate();
                                } else {
                                    goToMainPage();
                                }
                            }
                        });

                    }
                }
            }
        });
    }

    /**
     * Unlike callPlansAPI, this shows no error dialog when offline. onResume and the success
     * dialog's OK button both call it.
     */
    private void callSubscriptionStatusAPI() {
        if (Utils.isNetworkAvailable(requireContext())) {
            subscriptionViewModel.getSubscriptionStatus();
        }
    }

    private void goToMainPage() {
        Intent intent = new Intent(requireContext(), MainActivity.class);
        // SINGLE_TOP reuses MainActivity only if it is already on top of the task. Finishing the
        // current activity keeps back navigation from returning to the plan screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        requireActivity().finish();
    }

    /**
     * Creates a new adapter with this fragment as the click listener. The parameter hides the
     * planList field, which the caller assigns afterwards.
     */
    private void initPlansRecyclerView(List<SubscriptionPlan> planList) {
        subscriptionPlansAdapter = new SubscriptionPlansAdapter(requireContext(), planList, this);
        rvSubscriptionTypes.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        rvSubscriptionTypes.setAdapter(subscriptionPlansAdapter);
    }

    @Override
    public void onSubscriptionPlanItemClick(SubscriptionPlan selectedPlan) {
        // Logs the selection first, then asks for confirmation; nothing is sent until OK is
        // pressed.
        analyticsLogPlanSelection(selectedPlan);
        openConfirmationDialog(selectedPlan);
    }

    private void analyticsLogPlanSelection(SubscriptionPlan selectedPlan) {
        Bundle bundle = new Bundle();
        // Spaces become underscores. For example, "Gold Monthly" is sent as "Gold_Monthly", and
        // the Facebook event name becomes "Gold_Monthly_plan_selected".
        bundle.putString("plan_name", selectedPlan.getName().replace(" ", "_"));
        bundle.putString("plan_id", selectedPlan.getId());
        Utils.logToFirebaseAnalytics("plan_selection", bundle, requireContext());
        Utils.logToFacebookAnalytics(selectedPlan.getName().replace(" ", "_") + "_plan_selected", bundle, requireContext());
    }

    /**
     * Passes the plan id and fromSettings to the sheet as arguments and shows it on the parent
     * fragment manager.
     */
    private void openPaymentSourceSelectionBottomSheet(String planId) {
        Bundle bundle = new Bundle();
        bundle.putString("planId", planId);
        bundle.putBoolean("fromSettings", fromSettings);
        PaymentSourceBottomSheetFragment bottomSheetFragment = new PaymentSourceBottomSheetFragment();
        bottomSheetFragment.setArguments(bundle);
        bottomSheetFragment.show(getParentFragmentManager(), bottomSheetFragment.getTag());
    }

    /**
     * Shows a dialog titled with the plan name, with the given message and an OK button that only
     * closes it.
     */
    private void displayInformationDialog(SubscriptionPlan selectedPlan, String errorMessage) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.NORMAL_TYPE);
        sweetAlertDialog.setTitleText(selectedPlan.getName());
        sweetAlertDialog.setContentText(errorMessage);
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.setConfirmButton(getString(R.string.ok),
                v -> sweetAlertDialog.dismiss());
        sweetAlertDialog.show();
    }

    private void openConfirmationDialog(SubscriptionPlan selectedPlan) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.NORMAL_TYPE);
        sweetAlertDialog.setTitleText(selectedPlan.getName());
        // The plan amount is formatted into the placeholder of the confirmation string.
        sweetAlertDialog.setContentText(String.format(getString(R.string.subscription_confirmation), (selectedPlan.getAmount())));
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.setCancelButton(getString(R.string.text_cancel),
                SweetAlertDialog::dismiss);

        sweetAlertDialog.setConfirmButton(getString(R.string.ok),
                v -> {
                    sweetAlertDialog.dismiss();
                    // clickedPlanId is recorded only when the user confirms; Cancel closes the
                    // dialog and changes nothing.
                    clickedPlanId = selectedPlan.getId();
                    callSubscribeAPI(selectedPlan);
                });
        sweetAlertDialog.show();
    }

    private void callSubscribeAPI(SubscriptionPlan plan) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The id string is sent as a JSON number. For example, "3" gives
            // {"planId":3,"clientType":2}. The body is built before the network check runs.
            jsonObject.put("planId", Integer.parseInt(plan.getId()));
            jsonObject.put("clientType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            // The shared progress dialog stays visible until the changeSubscription observer
            // fires.
            sweetAlertDialog.show();
            subscriptionViewModel.changeSubscription(body);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status is refreshed on every resume, including the first one, so the list reflects
        // the current subscription.
        callSubscriptionStatusAPI();
        // The status bar is translucent only while this fragment is resumed; onPause clears the
        // flag again.
        requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onPause() {
        super.onPause();
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared static selection when the fragment is destroyed.
        selectedPlanId = "";
    }
}

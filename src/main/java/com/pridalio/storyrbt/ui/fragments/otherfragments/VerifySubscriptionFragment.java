/*
 * Collects a verification code for a subscription, sends it to the server through
 * VerificationViewModel and reacts to the result. init binds the views, builds one shared progress
 * dialog and registers observers on three live data streams; setLayoutListeners, run from
 * onViewCreated, wires the buttons and the code field. Each request method checks connectivity,
 * shows the progress dialog and asks the view model, and each observer dismisses that dialog
 * first. On a 200 status a verification logs purchase and subscribe events and shows a success
 * dialog that leads either to settings or to the main screen, depending on fromSettings. The host
 * activity must implement OnFragmentInteractionListener, which is told to stop displaying consent
 * before a verification request and to resume when this fragment is destroyed.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.viewmodels.VerificationViewModel;
import com.mukesh.OtpView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifySubscriptionFragment extends Fragment {

    private VerificationViewModel verificationViewModel;

    private int paymentType;
    private String planId;
    /**
     * Read from preferences in init and inserted into the prompt text.
     */
    private String userId;

    private Button btnBack;
    private AppCompatTextView tvEnterOtp;
    private OtpView otpView;
    private Button btnValidate;
    private TextView tvResendNow;

    private AppPreferences preferences;

    private CountDownTimer countDownTimer;
    /**
     * Starts true so the first Resend tap is accepted; each countdown tick sets it false and
     * onFinish sets it back to true.
     */
    private Boolean isTimeCompleted = true;

    private AppCompatImageView ivClose;

    private SweetAlertDialog sweetAlertDialog;
    /**
     * Set through the one-argument constructor and kept in the saved state, so it survives the
     * system re-creating the fragment with the empty constructor.
     */
    private boolean fromSettings;

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public VerifySubscriptionFragment() {
        // Required empty public constructor
    }
    public VerifySubscriptionFragment(boolean fromSettings) {
        this.fromSettings=fromSettings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state, so the value given to the constructor stands.
        if (savedInstanceState != null)
            fromSettings = savedInstanceState.getBoolean("fromSettings");
        // Arguments are optional; without them planId stays null and paymentType stays 0.
        if (getArguments() != null) {
            planId = getArguments().getString("planId");
            paymentType = getArguments().getInt("paymentType");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromSettings", fromSettings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_verify_subscription,
                container,
                false);
        init(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
    }

    private void setLayoutListeners() {
        btnValidate.setOnClickListener(view -> {
            // Validate always sends the code under the tac key.
            callTacVerificationAPI();

        });

        tvResendNow.setOnClickListener(view -> {
            // Taps during a countdown are ignored, because the flag is false from the first tick
            // until onFinish.
            if (isTimeCompleted) {
                callBhutanResendAPI();
            }
        });

        otpView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables Validate as soon as any character is present; the completion listener
                // set in init also toggles it when the field fills.
                if (s.length() == 0) {
                    btnValidate.setEnabled(false);
                } else {
                    btnValidate.setEnabled(true);
                }
            }
        });

        // Back pops this fragment off the activity's back stack instead of finishing the activity.
        btnBack.setOnClickListener(v -> requireActivity().getSupportFragmentManager()
                        .popBackStackImmediate());
    }

    /**
     * Sends the trimmed code under pinCode. The JSON is built before the network check, and the
     * consent listener is told to stop only when the request actually goes out.
     */
    private void callBhutanVerificationAPI() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pinCode", otpView.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            // Requires the fragment to be attached, since mListener is null after onDetach.
            mListener.stopDisplayingConsent();
            sweetAlertDialog.show();
            verificationViewModel.bhutanVerification(body);
        }
    }

    private void callBhutanResendAPI() {
        // Resend sends an empty JSON object as its body.
        JSONObject jsonObject = new JSONObject();
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            sweetAlertDialog.show();
            verificationViewModel.bhutanResend(body);
        }
    }

    /**
     * Builds the same kind of request as the pinCode variant, but uses the tac key and routes it
     * to tacVerification.
     */
    private void callTacVerificationAPI() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tac", otpView.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            mListener.stopDisplayingConsent();
            sweetAlertDialog.show();
            verificationViewModel.tacVerification(body);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attach fail with a RuntimeException,
        // so this fragment can only live in such activities.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * stopDisplayingConsent is called before each verification request goes out, and
     * ResumeDisplayingConsent is called from onDestroy.
     */
    public interface OnFragmentInteractionListener {
        void stopDisplayingConsent();

        void ResumeDisplayingConsent();
    }

    private void init(View view) {
        btnBack = view.findViewById(R.id.btn_back);
        tvEnterOtp = view.findViewById(R.id.tv_enter_otp);
        otpView = view.findViewById(R.id.otp_view);
        btnValidate = view.findViewById(R.id.btn_validate);
        tvResendNow = view.findViewById(R.id.tv_resend_now);
        // Validate starts disabled and is enabled only once the code field has text.
        btnValidate.setEnabled(false);
        preferences=new AppPreferences(requireContext());
        userId=preferences.getString("userId");
        tvEnterOtp.setText(String.format(getString(R.string.text_please_enter_opt_code),
                userId));

        // One progress dialog is shared by all three requests. It is not cancelable, so it stays
        // up until the matching observer dismisses it.
        sweetAlertDialog = new SweetAlertDialog(requireContext(),
                SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(),
                R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);

        verificationViewModel = new ViewModelProvider(this).get(VerificationViewModel.class);
        verificationViewModel.init();

        verificationViewModel.tacVerificationLiveData().observe(getViewLifecycleOwner(), response -> {
            sweetAlertDialog.dismiss();
            if (response != null) {
                // A null status code counts as failure, the same as any code other than 200.
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    Bundle bundle = new Bundle();
                    FirebaseAnalytics mFirebaseAnalytics =
                            FirebaseAnalytics.getInstance(requireContext());
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
                    AppEventsLogger logger = AppEventsLogger.newLogger(requireContext());
                    logger.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE);

                    // This local dialog shadows the field, so the shared progress dialog is not
                    // affected. It is not cancelable, so only its OK button moves on.
                    SweetAlertDialog sweetAlertDialog =
                            new SweetAlertDialog(requireContext(),
                                    SweetAlertDialog.SUCCESS_TYPE);
                    sweetAlertDialog.getProgressHelper()
                            .setBarColor(ContextCompat.getColor(requireContext(),
                                    R.color.mainAppColor));
                    sweetAlertDialog.setTitleText(getString(R.string.subscribed_successfully));
                    sweetAlertDialog.setCancelable(false);
                    sweetAlertDialog.show();
                    sweetAlertDialog.setConfirmText(getString(R.string.ok));
                    sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                            sweetAlertDialog.dismiss();
                            // From settings, this activity finishes and OtherActivity is started
                            // with a fragmentName extra naming SettingsFragment; otherwise the
                            // user goes to the main page.
                            if (fromSettings){
                                requireActivity().finish();
                                Intent intent=new Intent(requireContext(), OtherActivity.class);
                                intent.putExtra("fragmentName",SettingsFragment.class.getName());
                                startActivity(intent);

                            }else {
                                goToMainPage();
                            }
                        }
                    });

                } else {
                    if (response.getData() != null) {
                        Gson gson = new Gson();
                        // The generic response data is serialised back to JSON and parsed again,
                        // which turns it into a DisplayMessage.
                        DisplayMessage displayMessage = gson.fromJson(gson.toJson(response.getData()),
                                DisplayMessage.class);

                        List<String> tacErrorCodesList = new ArrayList<>();
                        tacErrorCodesList.add("AOC1012");
                        tacErrorCodesList.add("AOC1002");
                        tacErrorCodesList.add("AOC1007");
                        tacErrorCodesList.add("AOC8005");

                        // For example, an error code of AOC1002 pops this fragment off the back
                        // stack; any other code, or none, leaves the screen open with the entered
                        // code still in place.
                        if (tacErrorCodesList.contains(displayMessage.getErrorCode())) {
                            requireActivity().getSupportFragmentManager().popBackStackImmediate();
                        }
                    }
                }
            }
        });

        // A successful resend starts a 60 second countdown on the link; a failed one leaves the
        // link as it is.
        verificationViewModel.bhutanResendLiveData().observe(getViewLifecycleOwner(), response -> {
            sweetAlertDialog.dismiss();
            if (response != null) {
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    startCountDown(60);
                }
            }
        });

        // Follows the same success path as the tac observer and additionally logs pin_verification
        // with a Success or Failure status. A null response logs nothing.
        verificationViewModel.bhutanVerificationLiveData().observe(getViewLifecycleOwner(),
                response -> {
                    sweetAlertDialog.dismiss();
                    if (response != null) {
                        if (response.getStatusCode() != null && response.getStatusCode() == 200) {

                            Bundle bundle = new Bundle();
                            FirebaseAnalytics mFirebaseAnalytics =
                                    FirebaseAnalytics.getInstance(requireContext());
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
                            AppEventsLogger logger = AppEventsLogger.newLogger(requireContext());
                            logger.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE);

                            SweetAlertDialog sweetAlertDialog =
                                    new SweetAlertDialog(requireContext(),
                                            SweetAlertDialog.SUCCESS_TYPE);
                            sweetAlertDialog.getProgressHelper()
                                    .setBarColor(ContextCompat.getColor(requireContext(),
                                            R.color.mainAppColor));
                            sweetAlertDialog.setTitleText(getString(R.string.subscribed_successfully));
                            sweetAlertDialog.setCancelable(false);
                            sweetAlertDialog.show();
                            sweetAlertDialog.setConfirmText(getString(R.string.ok));
                            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {

                                    sweetAlertDialog.dismiss();
                                    if (fromSettings){
                                        requireActivity().finish();
                                        Intent intent=new Intent(requireContext(), OtherActivity.class);
                                        intent.putExtra("fragmentName",SettingsFragment.class.getName());
                                        startActivity(intent);

                                    }else {
                                        goToMainPage();
                                    }
                                }
                            });

                            bundle.putString("status", "Success");
                            Utils.logToFirebaseAnalytics("pin_verification",
                                    bundle,
                                    requireContext());
                            Utils.logToFacebookAnalytics("successful-subscription-validation",
                                    new Bundle(),
                                    requireContext());

                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("status", "Failure");
                            Utils.logToFirebaseAnalytics("pin_verification",
                                    bundle,
                                    requireContext());
                            Utils.logToFacebookAnalytics("failed-subscription-validation",
                                    new Bundle(),
                                    requireContext());
                        }
                    }
                });

        // Enables Validate only when the code has as many characters as the OtpView has boxes. For
        // example, with 6 boxes and the code 123456, 6 equals 6 and the button is enabled.
        otpView.setOtpCompletionListener(otp -> {
            if (otp.length() == otpView.getItemCount()) {
                btnValidate.setEnabled(true);
            } else {
                btnValidate.setEnabled(false);
            }
        });
    }

    private void goToMainPage() {
        Intent intent = new Intent(requireContext(), MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already on top. Finishing afterwards removes
        // this activity, so Back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        requireActivity().finish();
    }

    public void onOtpReceived(String otp) {
        // Keeps only the text before the first colon, trimmed: 123456: is your code becomes
        // 123456. Text without a colon is used whole, and it is submitted at once as a tac
        // verification.
        otpView.setText(otp.split(":")[0].trim());
        callTacVerificationAPI();
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = requireActivity().getWindow();
        // The status bar is translucent only while this fragment is resumed; onPause clears the
        // flag so other screens are not affected.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onPause() {
        super.onPause();
        Window w = requireActivity().getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null)
            countDownTimer.cancel();
        // mListener is still set here because onDetach runs after onDestroy.
        mListener.ResumeDisplayingConsent();
    }

    /**
     * 60 seconds give a 60000 ms timer ticking every 1000 ms.
     */
    private void startCountDown(final long totalSeconds) {
        // The link is disabled and greyed for the whole countdown; onFinish restores it.
        tvResendNow.setClickable(false);
        tvResendNow.setTextColor(ContextCompat.getColor(requireContext(), R.color.athensGray));

        // The previous timer is cancelled so two timers never write to the same text.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(totalSeconds * 1000, 1000) {


            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into hours, minutes and seconds. For example, 3725000
                // ms gives 1 hour, 62 minus 60 equals 2 minutes, and 3725 minus 3720 equals 5
                // seconds, shown as 01:02:05.
                String
                        hms =
                        String.format(Locale.US,
                                "%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(
                                                millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(
                                                millisUntilFinished)));
                tvResendNow.setText(hms);
                isTimeCompleted = false;

            }

            public void onFinish() {
                // If the fragment is no longer attached, the UI updates are skipped, because
                // requireContext would throw; in that case isTimeCompleted stays false.
                if (getContext() != null) {
                    isTimeCompleted = true;
                    tvResendNow.setClickable(true);
                    tvResendNow.setTextColor(ContextCompat.getColor(requireContext(),
                            android.R.color.white));
                    tvResendNow.setText(getResources().getString(R.string.resend_now_link));
                }
            }

        };
        countDownTimer.start();
    }
}

/*
 * Runs the one-time-code step of sign-in for the phone number passed in as "userId". It asks the
 * server how long until a new code may be requested and shows that wait as a countdown that locks
 * the resend link. It then posts the entered code together with the device's Android ID. Requests
 * go through VerificationViewModel and TermsConditionsViewModel, and the LiveData observers
 * registered in init close the shared progress dialog and act on each reply. A successful
 * verification stores tokens and profile fields in AppPreferences, then routes to profile entry,
 * plan selection or MainActivity. init must run before setLayoutListeners and the API calls,
 * because both use the views and view models it assigns.
 */
package com.pridalio.storyrbt.ui.fragments.splashfragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.LoadFragment;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.pojo.TermsConditions;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.PlanSelectionFragment;
import com.pridalio.storyrbt.viewmodels.TermsConditionsViewModel;
import com.pridalio.storyrbt.viewmodels.VerificationViewModel;
import com.mukesh.OtpView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationFragment extends Fragment {

    private static final String TAG = "verificationFragment";
    private String userId;
    private AppCompatImageView ivClose;
    private AppCompatTextView tvVerificationCode, tvEnterOtp;
    private LinearLayout lytVerificationCode;
    private OtpView otpView;
    private Button btnVerify;
    private TextView tvResendNow, tvTerms, tvTermsLink;
    private SweetAlertDialog sweetAlertDialog;
    private VerificationViewModel verificationViewModel;
    private CountDownTimer countDownTimer;
    private AppPreferences preferences;
    /**
     * Starts true so the resend link works before any countdown has run; each tick sets it false
     * and onFinish sets it back to true.
     */
    private Boolean isTimeCompleted = true;
    private TermsConditionsViewModel termsConditionsViewModel;
    /**
     * Holds the HTML shown in the terms dialog, filled from the arguments or, when they give none,
     * from the terms request.
     */
    private String termsConditionsStr = "";

    public VerificationFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getString("userId");
            // Defaults to empty when the key is absent, which makes onViewCreated fetch the terms
            // from the server.
            termsConditionsStr = getArguments().getString("termsConditions", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verification, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
        // The wait-time reply is what starts the countdown, so the resend link stays locked from
        // the moment the screen opens.
        callTimeAPI();
        if (termsConditionsStr == null || termsConditionsStr.isEmpty())
            callTermsConditionsAPI();
    }

    private void callTermsConditionsAPI() {
        // Without a network only the error dialog appears, and the terms dialog then shows
        // whatever termsConditionsStr already holds.
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else
            termsConditionsViewModel.getTermsConditions();
    }

    private void callTimeAPI() {
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else
            verificationViewModel.timeRemaining(userId);
    }

    private void showTermsAndConditionsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
        // The terms arrive as HTML, and fromHtml renders their tags as styled text.
        alertDialog.setMessage(Html.fromHtml(termsConditionsStr));
        alertDialog.setPositiveButton(getString(R.string.done), (dialog, which) -> dialog.dismiss());
        AlertDialog alert = alertDialog.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
        // The message view can be looked up only after show(); giving it a scroller and a
        // scrolling movement method lets long terms scroll inside the dialog.
        TextView textView = alert.findViewById(android.R.id.message);
        textView.setScroller(new Scroller(requireContext()));
        textView.setVerticalScrollBarEnabled(true);
        textView.setMovementMethod(new ScrollingMovementMethod());
    }

    private void setLayoutListeners() {
        tvTermsLink.setOnClickListener(v -> showTermsAndConditionsDialog());
        btnVerify.setOnClickListener(v -> {
            // Pressing verify counts as accepting the terms, and this is recorded before the
            // request, whatever its outcome.
            preferences.putBoolean("termsAccepted", true);
            callVerificationAPI();
        });
        tvResendNow.setOnClickListener(v -> {
            // Taps during a countdown are ignored, because isTimeCompleted is false from the first
            // tick until onFinish.
            if (isTimeCompleted) {
                callResendOtpAPI();
            }
        });
        otpView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty input enables verify, while the completion listener set in init
                // reacts once the code fills every slot.
                if (editable.length() == 0) {
                    btnVerify.setEnabled(false);
                } else {
                    btnVerify.setEnabled(true);
                }
            }
        });

        // Closing pops this fragment off the activity back stack at once, returning to the
        // previous screen.
        ivClose.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStackImmediate());
    }

    private void callVerificationAPI() {
        if (validCredentials()) {
            // The Android ID is sent with the code and also saved in preferences under "deviceId".
            String deviceId = Settings.Secure.getString(requireActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            preferences.putString("deviceId", deviceId);

            // The body has the form {"phoneNumber": userId, "deviceId": id, "otp": trimmed input};
            // a JSONException is only logged, and the request still goes out with the fields
            // already set.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("phoneNumber", userId);
                jsonObject.put("deviceId", deviceId);
                jsonObject.put("otp", otpView.getText().toString().trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!Utils.isNetworkAvailable(requireContext()))
                Utils.showNetworkErrorDialog(requireActivity());
            else {
                // The progress dialog opens here and is closed by the verification observer when a
                // reply arrives.
                RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
                sweetAlertDialog.show();
                verificationViewModel.verification(body);
            }
        }
    }

    /**
     * Binds the views, builds the progress dialog, and creates both view models with observers
     * tied to the view lifecycle, so no callbacks arrive once the view is gone.
     */
    private void init(View view) {
        ivClose = view.findViewById(R.id.iv_close);
        tvVerificationCode = view.findViewById(R.id.tv_verification_code);
        tvEnterOtp = view.findViewById(R.id.tv_enter_otp);
        lytVerificationCode = view.findViewById(R.id.lyt_verification_code);
        otpView = view.findViewById(R.id.otp_view);
        btnVerify = view.findViewById(R.id.btn_verify);
        tvResendNow = view.findViewById(R.id.tv_resend_now);
        tvTerms = view.findViewById(R.id.tv_terms);
        // The terms sentence embeds the verify button's own label, so it stays correct if that
        // label changes.
        tvTerms.setText(getString(R.string.you_accept_terms, btnVerify.getText().toString()));
        tvTermsLink = view.findViewById(R.id.tv_terms_link);
        tvTermsLink.setPaintFlags(tvTermsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnVerify.setEnabled(false);

        preferences = new AppPreferences(requireContext());
        // The phone number is formatted into the prompt that asks for the code.
        tvEnterOtp.setText(String.format(getString(R.string.text_please_enter_opt_code), userId));

        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);


        verificationViewModel = new ViewModelProvider(this).get(VerificationViewModel.class);
        verificationViewModel.init();
        verificationViewModel.getVerificationLiveData().observe(getViewLifecycleOwner(), result -> {
            sweetAlertDialog.dismiss();
            // A null result or null status code only closes the dialog, and so does any status
            // other than 200.
            if (result != null && result.getStatusCode() != null) {
                if (result.getStatusCode() == 200) {
                    if (result.getData() != null && result.getData().getUserID() != null) {
                        // All six values are stored before routing, so the next screen can read
                        // them from preferences.
                        preferences.putString("userId", result.getData().getUserID());
                        preferences.putString("token", result.getData().getAccessToken());
                        preferences.putString("refreshToken", result.getData().getRefreshToken());
                        preferences.putString("imagePath", result.getData().getImageUrl());
                        preferences.putString("firstName", result.getData().getFirstName());
                        preferences.putString("lastName", result.getData().getLastName());
                        // A missing or empty first or last name leads to UserDetailsFragment with
                        // only the non-empty fields; for example, first name "A" with an empty
                        // last name passes firstName but no lastName.
                        if (result.getData().getFirstName() == null || result.getData().getFirstName().equals("")
                                || result.getData().getLastName() == null || result.getData().getLastName().equals("")) {

                            Bundle args = new Bundle();
                            args.putString("userId", result.getData().getUserID());
                            args.putBoolean("isSubscribed", result.getData().isSubscribed());
                            if (result.getData().getImageUrl() != null && !result.getData().getImageUrl().isEmpty())
                                args.putString("imagePath", result.getData().getImageUrl());
                            if (result.getData().getFirstName() != null && !result.getData().getFirstName().isEmpty())
                                args.putString("firstName", result.getData().getFirstName());
                            if (result.getData().getLastName() != null && !result.getData().getLastName().isEmpty())
                                args.putString("lastName", result.getData().getLastName());
                            LoadFragment.loadFragmentWithData(new UserDetailsFragment(),
                                    UserDetailsFragment.class.getName(),
                                    requireActivity(), args, R.id.lyt_splash_frame);
                        } else if (!result.getData().isSubscribed() && !preferences.getBoolean("inReview"))
                            LoadFragment.loadFragment(new PlanSelectionFragment(false),
                                    PlanSelectionFragment.class.getName(), requireActivity(), R.id.lyt_splash_frame);
                        else
                            goToMainPage();
                    } else
                        Toast.makeText(requireContext(), R.string.no_data, Toast.LENGTH_SHORT).show();
                }
            }
        });

        verificationViewModel.resendOtpLiveData().observe(getViewLifecycleOwner(), result -> {
            sweetAlertDialog.dismiss();
            if (result != null && result.getStatusCode() != null) {
                if (result.getStatusCode() == 200) {
                    // A successful resend asks for the wait time again, which restarts the
                    // countdown.
                    callTimeAPI();
                }
            }
        });

        verificationViewModel.timeRemainingLiveData().observe(getViewLifecycleOwner(), result -> {
            if (result != null && result.getStatusCode() != null) {
                if (result.getStatusCode() == 200) {
                    // isAdded blocks a late reply after detach, because startCountDown calls
                    // requireContext.
                    if (isAdded() && result.getData().getRemainingTime() != null) {
                        startCountDown(result.getData().getRemainingTime());
                    }
                }
            }
        });

        termsConditionsViewModel = new ViewModelProvider(this).get(TermsConditionsViewModel.class);
        termsConditionsViewModel.init();
        termsConditionsViewModel.termsLiveData().observe(getViewLifecycleOwner(), result -> {
            TermsConditions termsConditions = result.getData();
            if (termsConditions != null) {
                // Any non-null data replaces the terms text, including text that came from the
                // arguments.
                termsConditionsStr = termsConditions.getTermsConditions();
            }
        });

        otpView.setOtpCompletionListener(otp -> {
            // Enables verify only when the code length equals the OtpView's slot count.
            if (otp.length() == otpView.getItemCount())
                btnVerify.setEnabled(true);
            else
                btnVerify.setEnabled(false);
        });
    }


    private boolean validCredentials() {
        return true;
    }

    private void goToMainPage() {
        Intent intent = new Intent(requireContext(), MainActivity.class);
        // Finishing the host activity after the launch keeps back navigation from returning to the
        // sign-in flow.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        requireActivity().finish();
    }

    /**
     * Public entry for an incoming message: fills in the code and verifies at once, without
     * waiting for the button and without recording terms acceptance.
     */
    public void onOtpReceived(String message) {
        // The code is the part of the message before the first ':'
        String code = message.split(":")[0].trim();
        // For "1234 : your code" the code is "1234"; a message with no ':' is used whole after
        // trimming.
        otpView.setText(code);
        callVerificationAPI();
    }

    private void callResendOtpAPI() {
        // Returns early once the fragment is detached, because the calls below need a context and
        // an activity.
        if (getActivity() == null || !isAdded())
            return;

        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            sweetAlertDialog.show();
            verificationViewModel.resendOtp(userId);
        }
    }

    private void startCountDown(long remainingTime) {
        // Disables and greys out the link for the length of the countdown.
        tvResendNow.setClickable(false);
        tvResendNow.setTextColor(ContextCompat.getColor(requireContext(), R.color.athensGray));
        // Cancelling the previous timer keeps two countdowns from writing to the label at the same
        // time.
        if (countDownTimer != null)
            countDownTimer.cancel();

        // remainingTime is in seconds and ticks come each second; for example, 125 gives a 125000
        // ms timer.
        countDownTimer = new CountDownTimer(remainingTime * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining milliseconds into hours, minutes and seconds; for example,
                // 3725000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, shown as
                // "01:02:05".
                String hms = String.format(Locale.US,
                        "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                // Skips the label update after detach, though the flag below is still cleared.
                if (getActivity() != null)
                    tvResendNow.setText(hms);
                isTimeCompleted = false;
            }

            @Override
            public void onFinish() {
                isTimeCompleted = true;
                if (getActivity() != null) {
                    tvResendNow.setClickable(true);
                    tvResendNow.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white));
                    tvResendNow.setText(getResources().getString(R.string.resend_now_link));
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer so its callbacks stop once the fragment is destroyed.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }
}

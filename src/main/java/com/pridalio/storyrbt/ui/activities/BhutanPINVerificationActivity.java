/*
 * Drives the PIN entry screen. It asks Play services for one-time SMS consent; when a message is
 * approved, it pulls a six-digit code out of it, fills the OtpView and submits it automatically,
 * while manual entry goes through the Validate button. Verification and resend requests go through
 * VerificationViewModel, and the two LiveData observers set up in init close the shared progress
 * dialog and react to each reply. A 60-second CountDownTimer gates the resend link; it starts in
 * onCreate and again after each successful resend, and the SMS receiver is registered in onStart
 * and unregistered in onStop.
 */
package com.pridalio.storyrbt.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.services.SmsBroadcastReceiver;
import com.pridalio.storyrbt.viewmodels.VerificationViewModel;
import com.mukesh.OtpView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BhutanPINVerificationActivity extends BaseActivity {

    // Broadcast receiver to automatically start and stop the Broadcast receiver.
    private SmsBroadcastReceiver smsBroadcastReceiver;
    /**
     * Request code that links the consent screen's result in onActivityResult back to the SMS
     * flow.
     */
    private static final int REQ_USER_CONSENT = 200;
    private AppCompatTextView tvVerificationCode;
    private AppCompatTextView tvEnterOtp;
    private LinearLayout lytVerificationCode;
    private OtpView otpView;
    private CountDownTimer countDownTimer;
    private Button btnValidate;
    private TextView tvResendNow;
    private SweetAlertDialog sweetAlertDialog;
    private VerificationViewModel verificationViewModel;
    private Button btnBack;
    private String userId;

    private AppPreferences preferences;
    /**
     * Starts true, but startCountDown runs in onCreate. Each tick sets it false until onFinish
     * sets it true again.
     */
    private Boolean isTimeCompleted = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bhutan_pin_verification);
        // Only arms the SMS retriever; the receiver that catches its broadcast is registered in
        // onStart.
        startSmsUserConsent();
        init();
        setLayoutListeners();
        startCountDown(60);
    }

    private void init() {
        btnBack = findViewById(R.id.btn_back);
        tvVerificationCode = findViewById(R.id.tv_verification_code);
        tvEnterOtp = findViewById(R.id.tv_enter_otp);
        lytVerificationCode = findViewById(R.id.lyt_verification_code);
        otpView = findViewById(R.id.otp_view);
        btnValidate = findViewById(R.id.btn_validate);
        tvResendNow = findViewById(R.id.tv_resend_now);

        btnValidate.setEnabled(false);

        preferences = new AppPreferences(this);
        userId = preferences.getString("userId");

        tvEnterOtp.setText(String.format(getString(R.string.text_please_enter_opt_code), userId));

        sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);

        verificationViewModel = new ViewModelProvider(this).get(VerificationViewModel.class);
        verificationViewModel.init();

        // Every result closes the progress dialog first. A null response does nothing more. A 200
        // status shows a success dialog whose OK button leads to MainActivity, and logs success to
        // both analytics services. Any other or missing status only logs failure and shows the
        // user nothing.
        verificationViewModel.bhutanVerificationLiveData().observe(this, response -> {
            sweetAlertDialog.dismiss();
            if (response != null) {
                // The status code is checked for null first because comparing it with 200 unboxes
                // it.
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {


                    SweetAlertDialog successSaweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
                    successSaweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.mainAppColor));
                    successSaweetAlertDialog.setTitleText(getString(R.string.subscribed_successfully));
                    successSaweetAlertDialog.setCancelable(false);
                    successSaweetAlertDialog.show();
                    successSaweetAlertDialog.setConfirmText(getString(R.string.ok));
                    successSaweetAlertDialog.setConfirmClickListener(sweetAlertDialog -> {
                        sweetAlertDialog.dismiss();
                        goToMainPage();
                    });

                    Bundle defaultBundle = new Bundle();
                    defaultBundle.putString("status", "Success");
                    Utils.logToFirebaseAnalytics("pin_verification", defaultBundle, this);
                    Utils.logToFacebookAnalytics("successful-subscription-validation", new Bundle(), this);
                } else {

                    Bundle defaultBundle = new Bundle();
                    defaultBundle.putString("status", "Failure");
                    Utils.logToFirebaseAnalytics("pin_verification", defaultBundle, this);
                    Utils.logToFacebookAnalytics("failed-subscription-validation", new Bundle(), this);
                }
            }

        });


        // A 200 reply restarts the 60-second countdown, locking resend again; any other reply
        // leaves resend available.
        verificationViewModel.bhutanResendLiveData().observe(this, response -> {
            sweetAlertDialog.dismiss();
            if (response != null) {
                if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                    startCountDown(60);
                }
            }
        });
    }

    private void startSmsUserConsent() {
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        //No sender phone number filter
        client.startSmsUserConsent(null)
                .addOnSuccessListener((OnSuccessListener<Void>) aVoid -> {
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                });
    }

    //We need to start broadcast receiver

    private void registerBroadcastReceiver() {

        // A new receiver is created and registered on every onStart and unregistered in onStop, so
        // one is registered while the screen is started.
        smsBroadcastReceiver = new SmsBroadcastReceiver();

        smsBroadcastReceiver.smsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener() {
            @Override
            public void onSuccess(Intent intent) {
                // The intent is the system consent screen; launching it for a result hands the
                // chosen message to onActivityResult.
                startActivityForResult(intent, REQ_USER_CONSENT);
            }

            @Override
            public void onFailure() {

            }
        };

        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Only broadcasters that hold SmsRetriever.SEND_PERMISSION can reach this receiver.
        registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);

    }


    @Override
    public void onStart() {
        super.onStart();
        registerBroadcastReceiver();
    }

    //Unregistered the receiver on stop

    @Override
    public void onStop() {
        super.onStop();
        if (smsBroadcastReceiver != null) {
            unregisterReceiver(smsBroadcastReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If consent is declined or no data comes back, the field is left for manual entry.
        if (requestCode == REQ_USER_CONSENT) {
            if ((resultCode == RESULT_OK) && (data != null)) {
                //That gives all message to us.
                // We need to get the code from inside with regex
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                getOtpFromMessage(message);
            }
        }
    }

    private void getOtpFromMessage(String message) {
        // This will match any 6 digit number in the message
        Pattern pattern = Pattern.compile("(|^)\\d{6}");
        // The empty alternative in "(|^)" lets a match start anywhere, so the first run of six
        // digits is taken, even from inside a longer number. For example, "Your PIN is 482913"
        // yields "482913". If the message has no six digits in a row, nothing happens.
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            onOtpReceived(matcher.group(0));  // 6 digit otp gets stored in group(0).
        }
    }


    private void setLayoutListeners() {
        btnValidate.setOnClickListener(view -> callBhutanVerificationAPI());
        tvResendNow.setOnClickListener(view -> {
            // Taps on resend are ignored while the countdown runs.
            if (isTimeCompleted) {
                callBhutanResendAPI();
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
                // Validate is enabled for any non-empty input; the length is not checked against
                // six here.
                if (editable.length() == 0) {
                    btnValidate.setEnabled(false);
                } else {
                    btnValidate.setEnabled(true);
                }

            }
        });

    }

    private void callBhutanResendAPI() {

        JSONObject postdata = new JSONObject();

        if (!Utils.isNetworkAvailable(this)) {
            Utils.showNetworkErrorDialog(this);
        } else {
            // Resend posts an empty JSON object, "{}".
            RequestBody body = RequestBody.create(Utils.mediaType(), postdata.toString());
            // The progress dialog is shown only once a request goes out; the observers in init
            // dismiss it.
            sweetAlertDialog.show();

            verificationViewModel.bhutanResend(body);
        }

    }

    private void callBhutanVerificationAPI() {

        JSONObject postdata = new JSONObject();
        try {
            // Sends the trimmed field text as "pinCode". When offline, the body is built but only
            // the network error dialog appears.
            postdata.put("pinCode", otpView.getText().toString().trim());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!Utils.isNetworkAvailable(this)) {
            Utils.showNetworkErrorDialog(this);
        } else {
            RequestBody body = RequestBody.create(Utils.mediaType(), postdata.toString());
            sweetAlertDialog.show();

            verificationViewModel.bhutanVerification(body);
        }

    }


    private void goToMainPage() {

        Intent i = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses MainActivity if it is already on top, and finish removes this screen
        // from the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();

    }

    public void onOtpReceived(String otp) {
        //Set the message inside the edit text associated with otp
        String splitOtp = otp.split(":")[0].trim();
        otpView.setText(splitOtp);

        callBhutanVerificationAPI();
    }

    @Override
    public void onResume() {
        super.onResume();
        Window w = getWindow();
        // The status bar is translucent only while the screen is in the foreground; onPause clears
        // the flag.
        w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onTick and onFinish from touching views after the screen is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void startCountDown(long timeToCountInSeconds) {
        // The resend link is unclickable and grey for the whole countdown; onFinish restores it.
        tvResendNow.setClickable(false);
        tvResendNow.setTextColor(ContextCompat.getColor(this, R.color.athensGray));

        // Cancelling any earlier timer means only one countdown writes to the label.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }

        // Counts timeToCountInSeconds * 1000 ms in 1-second ticks; 60 gives 60000 ms.
        countDownTimer = new CountDownTimer(timeToCountInSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into hours, minutes within the hour and seconds within
                // the minute. For example, 59000 ms gives 0, 0 and 59, shown as "00:00:59".
                String hms = String.format(Locale.US, "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                );
                tvResendNow.setText(hms);

                isTimeCompleted = false;
            }

            @Override
            public void onFinish() {
                // Sets the flag, clickability, colour and link text back together so resend works
                // again.
                isTimeCompleted = true;
                tvResendNow.setClickable(true);
                tvResendNow.setTextColor(ContextCompat.getColor(BhutanPINVerificationActivity.this, android.R.color.white));
                tvResendNow.setText(BhutanPINVerificationActivity.this.getResources().getString(R.string.resend_now_link));
            }
        }.start();

    }
}

package com.pridalio.storyrbt.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.LoadFragment;
import com.pridalio.storyrbt.services.SmsBroadcastReceiver;
import com.pridalio.storyrbt.ui.fragments.otherfragments.VerifySubscriptionFragment;
import com.pridalio.storyrbt.ui.fragments.splashfragments.AuthenticationFragment;
import com.pridalio.storyrbt.ui.fragments.splashfragments.VerificationFragment;
import com.pridalio.storyrbt.ui.fragments.splashfragments.WelcomeFragment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description: The launcher. A verified user goes straight to MainActivity; everybody else goes
 * through the onboarding fragments shown in lyt_splash_frame (welcome, phone number, verification
 * code, user details, plans).
 */
public class SplashActivity extends BaseActivity implements VerifySubscriptionFragment.OnFragmentInteractionListener {

    /**
     * The running splash screen, read by BaseActivity when deciding whether to show the
     * force-update dialog.
     */
    public static SplashActivity splashActivity;
    /**
     * getStringExtra can still turn this into null, which is why loadAppropriateFragment checks
     * for null.
     */
    private String fragmentName = "";
    private AppPreferences preferences;
    private SmsBroadcastReceiver smsBroadcastReceiver;
    /**
     * Request code for the consent activity.
     */
    private static final int REQ_USER_CONSENT = 200;
    /**
     * Set while a code is being verified, so no new consent prompt is shown meanwhile.
     */
    private boolean stopConsent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is assigned before super.onCreate, so BaseActivity code running inside it already
        // sees this screen.
        splashActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        preferences = new AppPreferences(this);
        // The fragment is chosen before listening starts. A logged-in user finishes here, but
        // consent is still requested.
        loadAppropriateFragment();
        // Listening starts once per onCreate, and a single SMS or a timeout ends it. No new
        // request is made afterwards.
        startSmsUserConsent();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is only registered while the screen is started, so a consent broadcast
        // arriving while stopped is lost.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers a stop that happens without a matching start registration.
        if (smsBroadcastReceiver != null) {
            unregisterReceiver(smsBroadcastReceiver);
        }
    }

    /**
     * Desc: opens the phone number screen when asked to (after logout or session expiry),
     * MainActivity for a verified user, else the welcome screen
     */
    private void loadAppropriateFragment() {
        if (getIntent() != null)
            fragmentName = getIntent().getStringExtra("fragmentName");

        // An explicit request for the phone number screen wins even while IS_LOGGED_IN is still
        // set.
        if (fragmentName != null && fragmentName.equals(AuthenticationFragment.class.getName())) {
            Bundle bundle = new Bundle();
            // Passing false opens the phone number screen in login mode rather than sign-up.
            bundle.putBoolean("isSignUp", false);
            LoadFragment.loadActivityFragmentWithData(new AuthenticationFragment(), AuthenticationFragment.class.getName(), this, bundle, R.id.lyt_splash_frame);
        } else if (preferences.getBoolean(AppPreferences.IS_LOGGED_IN)) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing removes the splash screen from the back stack once MainActivity opens.
            finish();
        } else
            LoadFragment.loadActivityFragment(new WelcomeFragment(), WelcomeFragment.class.getName(), this, R.id.lyt_splash_frame);
    }

    /**
     * Desc: true while the splash screen is still in front showing one of its fragments
     */
    public boolean checkSplashFragmentVisibility() {
        // A finishing splash screen reports false even if its fragment is still attached.
        if (isFinishing()) return false;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.lyt_splash_frame);
        return fragment != null && fragment.isVisible();
    }

    /**
     * Desc: Starts listening for an incoming SMS through the user consent API
     */
    private void startSmsUserConsent() {
        // Passing null as the sender accepts a code from any sender.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        //We can add sender phone number or leave it blank
        client.startSmsUserConsent(null).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    /**
     * Registers broadcast receiver
     */
    private void registerBroadcastReceiver() {
        smsBroadcastReceiver = new SmsBroadcastReceiver();
        smsBroadcastReceiver.smsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener() {
            @Override
            public void onSuccess(Intent intent) {
                // The consent dialog opens only while a code screen is visible and no verification
                // is running. Otherwise the message is ignored.
                if (!stopConsent && checkVerificationFragmentVisibility()) {
                    startActivityForResult(intent, REQ_USER_CONSENT);
                }
            }

            @Override
            public void onFailure() {
            }
        };
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // The permission restricts this broadcast to senders holding the SMS Retriever permission,
        // such as Play services.
        registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
    }

    /**
     * Desc: checks if a verification code screen is visible
     */
    private Boolean checkVerificationFragmentVisibility() {
        // All fragments are checked, so either code screen counts wherever it sits in the frame.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isVisible() && (fragment instanceof VerificationFragment || fragment instanceof VerifySubscriptionFragment)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back pops a fragment only while more than one entry remains. Otherwise the screen
        // closes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
        } else finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_USER_CONSENT) {
            // A denied consent or a missing intent gives nothing, and the user types the code
            // instead.
            if ((resultCode == RESULT_OK) && (data != null)) {
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                getOtpFromMessage(message);
            }
        }
    }

    /**
     * Desc: Method for extracting Otp from SMS and handing it to the visible code screen
     */
    private void getOtpFromMessage(String message) {
        if (message == null) return;
        // This takes the first run of four digits anywhere in the text. For example, "Code 1234
        // expires" gives "1234", and "123456" gives "1234".
        Pattern pattern = Pattern.compile("(|^)\\d{4}");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            String otp = matcher.group(0);
            // The lookup by tag relies on fragments being added under their class name, as the
            // LoadFragment calls here do.
            VerificationFragment verificationFragment = (VerificationFragment)
                    getSupportFragmentManager().findFragmentByTag(VerificationFragment.class.getName());
            VerifySubscriptionFragment verifySubscriptionFragment = (VerifySubscriptionFragment)
                    getSupportFragmentManager().findFragmentByTag(VerifySubscriptionFragment.class.getName());
            // If both screens are visible, VerificationFragment takes the code.
            if (verificationFragment != null && verificationFragment.isVisible()) {
                verificationFragment.onOtpReceived(otp);
            } else if (verifySubscriptionFragment != null && verifySubscriptionFragment.isVisible()) {
                verifySubscriptionFragment.onOtpReceived(otp);
            }
        }
    }

    @Override
    public void ResumeDisplayingConsent() {
        // This is called by VerifySubscriptionFragment through its listener when verification
        // ends.
        stopConsent = false;
    }

    @Override
    public void stopDisplayingConsent() {
        // This blocks consent prompts while a code is being checked.
        stopConsent = true;
    }
}

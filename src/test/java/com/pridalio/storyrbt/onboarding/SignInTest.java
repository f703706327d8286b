/*
 * Drives phone sign-in on SplashActivity against a BackendStandIn, starting from empty
 * preferences. It covers number validation, code creation, verification for new, named and paying
 * users, wrong codes, the resend countdown, the terms dialog and SMS-consent autofill. Each test
 * reaches the code screen through Flow.codeScreen and reads the code the backend made with
 * backend.lastOtp. Results that arrive asynchronously are polled with TestSupport.idleUntil.
 */
package com.pridalio.storyrbt.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.SplashActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.PlanSelectionFragment;
import com.pridalio.storyrbt.ui.fragments.splashfragments.AuthenticationFragment;
import com.pridalio.storyrbt.ui.fragments.splashfragments.UserDetailsFragment;
import com.pridalio.storyrbt.ui.fragments.splashfragments.VerificationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Register with a phone number and verify the code, from SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private BackendStandIn backend;
    /**
     * Reads the app's own stored preferences; setUp signs nobody in, so tests see only what
     * verification wrote.
     */
    private AppPreferences preferences;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        preferences = new AppPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerMakesCodeAndOpensCodeScreen() {
        // The number is given with its plus sign, and the code screen shows it back the same way.
        SplashActivity activity = Flow.codeScreen("+998901234567");
        // A code exists on the backend, so registering reached the server.
        assertNotNull(backend.lastOtp(Flow.PHONE));
        assertTrue(Flow.text(activity, R.id.tv_enter_otp).contains("+998901234567"));
    }

    /**
     * An empty field gives required_field and "abc" gives invalid_phone_number; in both cases the
     * screen stays on AuthenticationFragment.
     */
    @Test
    public void phoneNumberIsCheckedBeforeRegistering() {
        SplashActivity activity = Flow.phoneScreen();
        EditText phone = activity.findViewById(R.id.et_phone_number);
        activity.findViewById(R.id.btn_continue).performClick();
        // getError returns a CharSequence; String.valueOf makes it comparable and turns a missing
        // error into "null", which fails the assert.
        assertEquals(activity.getString(R.string.required_field), String.valueOf(phone.getError()));
        phone.setText("abc");
        activity.findViewById(R.id.btn_continue).performClick();
        assertEquals(activity.getString(R.string.invalid_phone_number), String.valueOf(phone.getError()));
        // Lets any posted navigation run before checking that the screen did not change.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Flow.shown(activity) instanceof AuthenticationFragment);
    }

    /**
     * No backend.signIn here, so the user has no name yet and verification leads to the details
     * form.
     */
    @Test
    public void verifyingNewUserSavesSessionAndAsksForDetails() {
        SplashActivity activity = Flow.codeScreen(Flow.PHONE);
        Flow.enterCode(activity, backend.lastOtp(Flow.PHONE));
        TestSupport.idleUntil(() -> Flow.shown(activity) instanceof UserDetailsFragment);
        // The stored userId equals the phone number that was verified.
        assertEquals(Flow.PHONE, preferences.getString("userId"));
        assertNotNull(preferences.getString("token"));
        assertNotNull(preferences.getString("refreshToken"));
        // Verification also records that the terms were accepted.
        assertTrue(preferences.getBoolean("termsAccepted"));
    }

    /**
     * A user with a name goes to plan selection; once paid is "1", a second sign-in finishes
     * SplashActivity and starts MainActivity instead.
     */
    @Test
    public void namedUserGoesToPlansUnlessSubscribed() {
        backend.signIn(Flow.PHONE, "Ann", "Lee");
        SplashActivity activity = Flow.codeScreen(Flow.PHONE);
        Flow.enterCode(activity, backend.lastOtp(Flow.PHONE));
        TestSupport.idleUntil(() -> Flow.shown(activity) instanceof PlanSelectionFragment);
        assertEquals("Ann", preferences.getString("firstName"));

        backend.setPaid(Flow.PHONE, "1");
        SplashActivity again = Flow.codeScreen(Flow.PHONE);
        Flow.enterCode(again, backend.lastOtp(Flow.PHONE));
        TestSupport.idleUntil(again::isFinishing);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongCodeShowsServersErrorAndStays() {
        SplashActivity activity = Flow.codeScreen(Flow.PHONE);
        // Verify stays disabled until a code is entered.
        assertFalse(activity.findViewById(R.id.btn_verify).isEnabled());
        // Picks a code that differs from the real one: "1111" if the backend made "0000",
        // otherwise "0000".
        String wrong = backend.lastOtp(Flow.PHONE).equals("0000") ? "1111" : "0000";
        Flow.enterCode(activity, wrong);
        // The error dialog opens after the server answers, so the test polls for an ERROR_TYPE
        // dialog.
        TestSupport.idleUntil(() -> Flow.sweetDialog() != null && Flow.sweetDialog().getAlertType() == SweetAlertDialog.ERROR_TYPE);
        assertEquals("Wrong code", Flow.sweetDialog().getTitleText());
        assertEquals("The code you entered is not correct.", Flow.sweetDialog().getContentText());
        assertTrue(Flow.shown(activity) instanceof VerificationFragment);
        // A refused code stores no token.
        assertNull(preferences.getString("token"));
    }

    @Test
    public void resendWaitsForCountdownThenMakesNewCode() {
        SplashActivity activity = Flow.codeScreen(Flow.PHONE);
        String first = backend.lastOtp(Flow.PHONE);
        TextView resend = activity.findViewById(R.id.tv_resend_now);
        // This tap falls inside the running countdown and must not make a new code.
        resend.performClick();
        // After 121 seconds of main-looper time the countdown has ended and the label reads
        // resend_now_link, while the code is still the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(first, backend.lastOtp(Flow.PHONE));
        assertEquals(activity.getString(R.string.resend_now_link), resend.getText().toString());

        resend.performClick();
        // The second tap makes a new code and restarts the countdown, shown as hh:mm:ss between
        // 00:01:00 and 00:02:59.
        TestSupport.idleUntil(() -> !first.equals(backend.lastOtp(Flow.PHONE)) && resend.getText().toString().matches("00:0[12]:\\d\\d"));
    }

    @Test
    public void termsLinkShowsServersTerms() {
        SplashActivity activity = Flow.codeScreen(Flow.PHONE);
        TextView link = activity.findViewById(R.id.tv_terms_link);
        // The terms text may arrive later, so each round clicks the link, reads the dialog and
        // closes it with the positive button; polling stops once the message starts with "Terms
        // and conditions".
        TestSupport.idleUntil(() -> {
            link.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return message.startsWith("Terms and conditions");
        });
    }

    @Test
    public void smsConsentFillsCodeAndVerifies() {
        SplashActivity activity = Flow.codeScreen(Flow.PHONE);
        // The consent intent travels inside the broadcast; the app is expected to start it for a
        // result with request code 200.
        Intent consent = new Intent("consent");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION); // held by Play services
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        // The broadcast is delivered once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        String code = backend.lastOtp(Flow.PHONE);
        // The returned SMS text has the code first; the app pulls the code into otp_view and then
        // verifies it without any tap.
        shadow.receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, code + " is your StoryRBT code"));
        assertEquals(code, Flow.text(activity, R.id.otp_view));
        TestSupport.idleUntil(() -> Flow.shown(activity) instanceof UserDetailsFragment);
        assertNotEquals(null, preferences.getString("token"));
    }
}

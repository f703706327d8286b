/*
 * Robolectric tests of subscribing to a plan: the three-plan list, the payment-source bottom
 * sheet, the code screen hosted in OtherActivity or SplashActivity, and the Bhutan PIN screen.
 * Each test signs in through Acc, sets the backend's paid or waiting-PIN state for PHONE, opens a
 * screen, and drives it by clicks and by confirming SweetAlertDialogs found by their text. The
 * helpers idle the main looper or poll with TestSupport.idleUntil until lists and stored state
 * have loaded. Codes that are typed or arrive by SMS come from backend.lastPin, so whether a code
 * passes depends on what the backend last issued.
 */
package com.pridalio.storyrbt.account;

import static com.pridalio.storyrbt.account.Acc.PHONE;
import static com.pridalio.storyrbt.account.Acc.str;
import static com.pridalio.storyrbt.account.Acc.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mukesh.OtpView;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.ui.activities.*;
import com.pridalio.storyrbt.ui.fragments.bottomsheetfragments.PaymentSourceBottomSheetFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscribeJobsTest {

    private static void tapPlan(Activity a, int position) {
        RecyclerView plans = a.findViewById(R.id.rv_subscription_types);
        // The wait requires exactly three plan rows; the dialog titles in the tests show that
        // position 1 is "Weekly" and position 2 is "Monthly".
        TestSupport.idleUntil(() -> plans.getChildCount() == 3);
        plans.getChildAt(position).performClick();
    }

    /** The SMS consent flow: Play services' broadcast, the consent screen, the SMS text it returns. */
    private static void smsArrives(Activity a, String sms) {
        // The receiver ignores senders without this permission, as the unheard broadcast in
        // paymentSheetThenCodeScreenInOtherActivity shows, so the app is granted it before sending
        // the broadcast to itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION); // held by Play services
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.USER_CONSENT");
        // A success status together with a consent intent should make the app start that intent
        // for a result.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        // Idling delivers the broadcast to the receiver before the started-activity check.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivityForResult consumes the recorded start, and its action must be the
        // consent intent's.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(consent.getAction(), started.getAction());
        // RESULT_OK with EXTRA_SMS_MESSAGE plays the part of the consent screen's answer; the
        // activity has to pull the code out of the surrounding text.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
    }

    /** Opens the payment-source sheet as PlanSelectionFragment.openPaymentSourceSelectionBottomSheet (unwired) would. */
    private static RecyclerView sheet(FragmentActivity a, boolean fromSettings) {
        Bundle args = new Bundle();
        // Plan "2" is passed as the argument, and fromSettings chooses which host flow the sheet
        // belongs to.
        args.putString("planId", "2");
        args.putBoolean("fromSettings", fromSettings);
        PaymentSourceBottomSheetFragment sheet = new PaymentSourceBottomSheetFragment();
        sheet.setArguments(args);
        sheet.show(a.getSupportFragmentManager(), sheet.getTag());
        // Idling lets the show transaction run, so requireView has a view to return.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView types = sheet.requireView().findViewById(R.id.rv_payment_sources);
        // Besides both payment rows, the wait also requires a stored subscription status, so a
        // test's first click lands on a fully loaded sheet.
        TestSupport.idleUntil(() -> types.getChildCount() == 2
                && AppDatabase.getInstance(a).subscriptionDao().getSubscriptionStatus() != null);
        return types;
    }

    @Test
    public void subscribeFromThePopupIsRefusedWhileBillingIsUnpaid() {
        Acc.signedIn();
        Acc.main();
        // The subscribe popup is recognised by containing btn_subscribe rather than by its title,
        // and is polled for because MainActivity shows it after starting.
        TestSupport.idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.btn_subscribe) != null));
        Dialog popup = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.btn_subscribe) != null).findFirst().get();
        popup.findViewById(R.id.btn_subscribe).performClick();
        OtherActivity a = Acc.nextOther();
        assertTrue(Acc.shown(a) instanceof PlanSelectionFragment);
        tapPlan(a, 1);
        SweetAlertDialog ask = Acc.dialog("Weekly");
        // The prompt quotes the chosen plan's price.
        assertEquals("Do you want to subscribe to this plan for 2500?", ask.getContentText());
        Acc.confirm(ask);
        // With billing unpaid the plan is refused, and the plan list stays in the frame.
        assertEquals("Payments can't be taken by this service, so the plan was not activated.", Acc.dialog("Payment not possible").getContentText());
        assertTrue(Acc.shown(a) instanceof PlanSelectionFragment);
    }

    @Test
    public void paidSubscriberSubscribesAndSeesTheRefreshedStatus() {
        Acc.signedIn().setPaid(PHONE, "1");
        OtherActivity a = Acc.open(PlanSelectionFragment.class);
        tapPlan(a, 2);
        Acc.confirm(Acc.dialog("Monthly"));
        Acc.confirm(Acc.dialog(str(R.string.successfully_subscribed)));
        // Success returns to settings in the same activity, which must then show the active state.
        assertTrue(Acc.shown(a) instanceof SettingsFragment);
        TestSupport.idleUntil(() -> a.findViewById(R.id.lyt_deactivate).isShown());
        assertEquals(str(R.string.subscription_active), text(a, R.id.tv_subscription_expiry_message));
    }

    @Test
    public void paymentSheetThenCodeScreenInOtherActivity() {
        BackendStandIn backend = Acc.signedIn();
        OtherActivity a = Acc.open(PlanSelectionFragment.class);
        RecyclerView types = sheet(a, true);
        // The first click on row 0 is refused because the account is not yet paid; after setPaid,
        // the same row leads to the code screen.
        types.getChildAt(0).performClick();
        Acc.dialog("Payment not possible");
        backend.setPaid(PHONE, "1");
        types.getChildAt(0).performClick();
        TestSupport.idleUntil(() -> Acc.shown(a) instanceof VerifySubscriptionFragment);
        // The %1$s placeholder in the prompt is filled with the phone number.
        assertEquals(str(R.string.text_please_enter_opt_code).replace("%1$s", PHONE), text(a, R.id.tv_enter_otp));
        // a sender without SmsRetriever.SEND_PERMISSION is not heard
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS)).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("x")));
        shadowOf(Looper.getMainLooper()).idle();
        // A null result means no consent screen was started for the unpermitted broadcast.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        smsArrives(a, "Your StoryRBT code is " + backend.lastPin(PHONE));
        Acc.confirm(Acc.dialog(str(R.string.subscribed_successfully)));
        // From the settings flow, success finishes this activity and starts a new OtherActivity
        // whose fragmentName extra is SettingsFragment.
        assertTrue(a.isFinishing());
        Intent settings = Acc.nextStarted();
        assertEquals(OtherActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SettingsFragment.class.getName(), settings.getStringExtra("fragmentName"));
    }

    @Test
    public void paymentSheetThenCodeScreenInSplashActivity() {
        BackendStandIn backend = Acc.signedIn();
        // IS_LOGGED_IN is set false while the backend account stays signed in, the state in which
        // the splash screen opens the sheet with fromSettings false.
        new AppPreferences(RuntimeEnvironment.getApplication()).putBoolean(AppPreferences.IS_LOGGED_IN, false);
        ActivityController<SplashActivity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity a = screen.get();
        RecyclerView types = sheet(a, false);
        backend.setPaid(PHONE, "1");
        types.getChildAt(0).performClick();
        // On the splash screen the code fragment goes into lyt_splash_frame, so that container is
        // named for Acc.shown.
        TestSupport.idleUntil(() -> Acc.shown(a, R.id.lyt_splash_frame) instanceof VerifySubscriptionFragment);
        OtpView otp = a.findViewById(R.id.otp_view);
        // "0000" is expected to differ from the issued code and so draws "Wrong code".
        otp.setText("0000");
        a.findViewById(R.id.btn_validate).performClick();
        Acc.dialog("Wrong code");
        a.findViewById(R.id.tv_resend_now).performClick();
        // A resend disables the link until its countdown ends.
        TestSupport.idleUntil(() -> !a.findViewById(R.id.tv_resend_now).isClickable());
        // Advancing the looper 61 seconds lets the countdown finish, so the link text and
        // clickability are restored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(str(R.string.resend_now_link), text(a, R.id.tv_resend_now));
        assertTrue(a.findViewById(R.id.tv_resend_now).isClickable());
        // After the resend, lastPin holds the newest code, the one that must be accepted.
        otp.setText(backend.lastPin(PHONE));
        a.findViewById(R.id.btn_validate).performClick();
        Acc.confirm(Acc.dialog(str(R.string.subscribed_successfully)));
        // From the splash flow, success leads to MainActivity instead of settings.
        assertEquals(MainActivity.class.getName(), Acc.nextStarted().getComponent().getClassName());
        screen.pause().stop().destroy();
    }

    @Test
    public void paymentSheetCardForAPaidSubscriberSucceedsAtOnce() {
        Acc.signedIn().setPaid(PHONE, "1");
        OtherActivity a = Acc.open(PlanSelectionFragment.class);
        // Row 1 of the sheet succeeds without a code screen for a paid account.
        sheet(a, true).getChildAt(1).performClick();
        Acc.confirm(Acc.dialog(str(R.string.subscribed_successfully)));
        assertTrue(Acc.shown(a) instanceof SettingsFragment);
    }

    @Test
    public void bhutanPinIsRefusedUnlessATestSetOne() {
        BackendStandIn backend = Acc.signedIn();
        BhutanPINVerificationActivity a = Robolectric.buildActivity(BhutanPINVerificationActivity.class).setup().get();
        // On opening, the resend link is disabled until the 61-second advance below.
        assertFalse(a.findViewById(R.id.tv_resend_now).isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        a.findViewById(R.id.tv_resend_now).performClick();
        // The wait requires both a newly issued PIN and a disabled link, so typing does not begin
        // before the resend has gone through.
        TestSupport.idleUntil(() -> backend.lastPin(PHONE) != null && !a.findViewById(R.id.tv_resend_now).isClickable());
        ((OtpView) a.findViewById(R.id.otp_view)).setText(backend.lastPin(PHONE));
        a.findViewById(R.id.btn_validate).performClick();
        // Even the issued PIN is refused because setWaitingPin was never called, and the screen
        // stays open.
        Acc.dialog("No PIN expected");
        assertFalse(a.isFinishing());
    }

    @Test
    public void bhutanPinFromTheSmsConfirmsTheSubscription() {
        BackendStandIn backend = Acc.signedIn();
        backend.setPaid(PHONE, "1");
        // Unlike the previous test, both paid and waiting-PIN are set, so the PIN from the SMS
        // confirms the subscription.
        backend.setWaitingPin(PHONE, true);
        BhutanPINVerificationActivity a = Robolectric.buildActivity(BhutanPINVerificationActivity.class).setup().get();
        smsArrives(a, "Your PIN is " + backend.lastPin(PHONE));
        Acc.confirm(Acc.dialog(str(R.string.subscribed_successfully)));
        assertEquals(MainActivity.class.getName(), Acc.nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void planScreenFromSettingsKeepsNoSkipWhenRestored() {
        Acc.signedIn();
        OtherActivity a = Acc.open(PlanSelectionFragment.class);
        PlanSelectionFragment restored = new PlanSelectionFragment();
        // The saved state of the plan screen as Acc.open showed it is put into a fresh instance,
        // which commitNow installs synchronously; the skip link must stay hidden after the
        // restore.
        restored.setInitialSavedState(a.getSupportFragmentManager().saveFragmentInstanceState(Acc.shown(a)));
        a.getSupportFragmentManager().beginTransaction().replace(R.id.lyt_other_frame, restored).commitNow();
        assertFalse(a.findViewById(R.id.tv_skip).isShown());
    }
}

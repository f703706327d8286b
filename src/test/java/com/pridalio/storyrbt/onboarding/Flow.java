package com.pridalio.storyrbt.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.ui.activities.SplashActivity;
import com.pridalio.storyrbt.ui.fragments.splashfragments.VerificationFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The onboarding steps the tests share, done on the app's own screens. */
final class Flow {

    /**
     * Twelve digits, typed into the phone field as is.
     */
    static final String PHONE = "998901234567";

    private Flow() {
    }

    /** Starts the app as the launcher does and taps "Sign up". */
    static SplashActivity phoneScreen() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets the splash's posted work finish before the sign-up button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_sign_up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Signs up with the number and waits for the code screen and its countdown. */
    static SplashActivity codeScreen(String phone) {
        SplashActivity activity = phoneScreen();
        ((EditText) activity.findViewById(R.id.et_phone_number)).setText(phone);
        activity.findViewById(R.id.btn_continue).performClick();
        // Both conditions are needed: the countdown in hh:mm:ss form shows the timer has started
        // before a test types the code.
        TestSupport.idleUntil(() -> shown(activity) instanceof VerificationFragment
                && text(activity, R.id.tv_resend_now).matches("\\d\\d:\\d\\d:\\d\\d"));
        return activity;
    }

    /** Types the code and taps Verify. */
    static void enterCode(FragmentActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.otp_view)).setText(code);
        activity.findViewById(R.id.btn_verify).performClick();
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.lyt_splash_frame);
    }

    static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The SweetAlert dialog on screen, or null. */
    static SweetAlertDialog sweetDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, in which case this returns null rather than
        // a stale dialog.
        return dialog instanceof SweetAlertDialog && dialog.isShowing() ? (SweetAlertDialog) dialog : null;
    }

    /** Waits for a SweetAlert dialog of the given type and taps its button (R.id.confirm_button / cancel_button). */
    static SweetAlertDialog tapDialog(int type, int button) {
        // Polls until a dialog of the wanted type is on screen; an earlier dialog of another type
        // keeps the wait going.
        TestSupport.idleUntil(() -> sweetDialog() != null && sweetDialog().getAlertType() == type);
        SweetAlertDialog dialog = sweetDialog();
        dialog.findViewById(button).performClick();
        // Runs the click's queued work before the dialog is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}

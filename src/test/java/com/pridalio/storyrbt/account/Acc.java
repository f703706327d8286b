/*
 * Steps the account tests share to reach screens and dialogs the way the app reaches them.
 * signedIn resets the backend through TestSupport and stores a signed-in session for PHONE. main
 * and nextOther then build the activities the app started, taken from Robolectric's record of
 * started intents. shown and confirm idle the main looper so pending fragment transactions and
 * click work have run before a test looks, and dialog waits until the newest SweetAlert dialog
 * shows a given title.
 */
package com.pridalio.storyrbt.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.ui.activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Shared steps of the account tests: a signed-in subscriber, screens started as the app starts them, dialogs. */
final class Acc {
    /**
     * The same number the edit-profile screen is expected to show.
     */
    static final String PHONE = "998901234567";

    private Acc() {
    }

    static BackendStandIn signedIn() {
        // Must come before any activity is built: it empties the backend and drops the database
        // instance, and only then is the session written to preferences.
        BackendStandIn backend = TestSupport.backend();
        TestSupport.signIn(backend, PHONE, "Ann", "Lee");
        return backend;
    }

    /** OtherActivity with the fragmentName extra that MainActivity and Settings put. */
    static OtherActivity open(Class<? extends Fragment> fragment) {
        // The fragment is named by its class name in the "fragmentName" extra.
        return Robolectric.buildActivity(OtherActivity.class, new Intent(RuntimeEnvironment.getApplication(), OtherActivity.class)
                .putExtra("fragmentName", fragment.getName())).setup().get();
    }

    /** The launcher's start: SplashActivity routes the signed-in user to MainActivity. */
    static MainActivity main() {
        // The splash activity itself is thrown away; only the intent it started matters.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        // Fails the test if the splash screen did not route to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next started OtherActivity, past the other activities started before it. */
    static OtherActivity nextOther() {
        Intent next;
        // Discards intents for other activities. If no OtherActivity intent is pending,
        // nextStarted returns null and the next line throws.
        do next = nextStarted(); while (!OtherActivity.class.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(OtherActivity.class, next).setup().get();
    }

    static Fragment shown(FragmentActivity activity, int frame) {
        // Idles first so transactions committed by a click have run; returns null if the frame is
        // empty.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(frame);
    }

    static Fragment shown(FragmentActivity activity) {
        return shown(activity, R.id.lyt_other_frame);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits for a showing SweetAlert dialog with this title and returns it. */
    static SweetAlertDialog dialog(String title) {
        // Looks at the latest dialog only, so an earlier dialog that is still recorded can't
        // satisfy the wait.
        TestSupport.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof SweetAlertDialog && d.isShowing() && title.equals(((SweetAlertDialog) d).getTitleText());
        });
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(Dialog dialog) {
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Idling after the click runs the work the confirm listener posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}

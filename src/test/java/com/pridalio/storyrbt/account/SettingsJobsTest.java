/*
 * Robolectric tests of the settings screen inside OtherActivity, each starting from a signed-in
 * account whose backend state, such as a paid plan or a waiting PIN, is set before the screen
 * opens. Each test opens the screen through Acc and polls with TestSupport.idleUntil until loaded
 * data reaches the views. It then asserts which rows are visible and what clicking them opens: the
 * PIN screen, the plan list, the language list, the deactivation dialogs or the payment-source
 * list. The last test reaches settings from MainActivity and follows a payment-source change back
 * to the settings row.
 */
package com.pridalio.storyrbt.account;

import static com.pridalio.storyrbt.account.Acc.PHONE;
import static com.pridalio.storyrbt.account.Acc.str;
import static com.pridalio.storyrbt.account.Acc.text;
import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.ui.activities.*;
import com.pridalio.storyrbt.ui.fragments.otherfragments.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * isShown is true only when the view and every ancestor are visible and attached, so a row
     * inside a hidden container counts as not shown; an id missing from the current layout makes
     * findViewById return null and the call throw.
     */
    private static boolean shown(OtherActivity a, int id) {
        return a.findViewById(id).isShown();
    }

    @Test
    public void settingsShowStatePaymentSourceAndWaitingPin() {
        Acc.signedIn().setWaitingPin(PHONE, true);
        OtherActivity a = Acc.open(SettingsFragment.class);
        // All three conditions must hold in the same poll, so the assertions below run on the
        // settled screen rather than on the layout as first inflated.
        TestSupport.idleUntil(() -> shown(a, R.id.btn_enter_pin) && !text(a, R.id.tv_selected_source).isEmpty()
                && text(a, R.id.tv_subscription_expiry_message).equals(str(R.string.subscription_inactive)));
        assertEquals("Mobile balance", text(a, R.id.tv_selected_source));
        assertTrue(shown(a, R.id.lyt_change_plan));
        assertFalse(shown(a, R.id.lyt_deactivate));
        a.findViewById(R.id.btn_enter_pin).performClick();
        // The PIN button starts a separate activity, so the check reads the next started intent
        // instead of the fragment in the frame.
        assertEquals(BhutanPINVerificationActivity.class.getName(), Acc.nextStarted().getComponent().getClassName());
        a.findViewById(R.id.lyt_change_plan).performClick();
        assertTrue(Acc.shown(a) instanceof PlanSelectionFragment);
        // Back returns from the plan list to settings before the next row is clicked.
        a.findViewById(R.id.iv_back).performClick();
        a.findViewById(R.id.lyt_languages).performClick();
        assertTrue(Acc.shown(a) instanceof LanguagesFragment);
    }

    @Test
    public void inReviewHidesThePlanRows() {
        Acc.signedIn().setPaid(PHONE, "1");
        // The flag is written before the screen opens, and the asserts below run without any wait,
        // so both rows must be hidden from the first layout even though plan "1" is paid.
        new AppPreferences(RuntimeEnvironment.getApplication()).putBoolean("inReview", true);
        OtherActivity a = Acc.open(SettingsFragment.class);
        assertFalse(shown(a, R.id.lyt_change_plan));
        assertFalse(shown(a, R.id.lyt_deactivate));
    }

    @Test
    public void deactivateFromSettings() {
        Acc.signedIn().setPaid(PHONE, "2");
        OtherActivity a = Acc.open(SettingsFragment.class);
        // Unlike the in-review case, the deactivate row appears only after loading, so the test
        // waits for it.
        TestSupport.idleUntil(() -> shown(a, R.id.lyt_deactivate));
        assertEquals(str(R.string.subscription_active), text(a, R.id.tv_subscription_expiry_message));
        assertFalse(shown(a, R.id.lyt_change_plan));
        a.findViewById(R.id.lyt_deactivate).performClick();
        // The confirmation dialog is looked up by its title, and its body is checked before it is
        // confirmed.
        SweetAlertDialog ask = Acc.dialog(str(R.string.deactivate_subscription));
        assertEquals(str(R.string.deactivate_prompt), ask.getContentText());
        Acc.confirm(ask);
        // After the success message the same screen must switch to the inactive layout: the prompt
        // closes, deactivate hides, change plan shows.
        Acc.dialog("Your subscription has been deactivated.");
        assertFalse(ask.isShowing());
        assertFalse(shown(a, R.id.lyt_deactivate));
        assertTrue(shown(a, R.id.lyt_change_plan));
        assertEquals(str(R.string.subscription_inactive), text(a, R.id.tv_subscription_expiry_message));
    }

    @Test
    public void changePaymentSourceMovesTheMark() {
        Acc.signedIn();
        MainActivity main = Acc.main();
        // Waiting for exactly two stored payment types ensures that the list opened later has both
        // rows to show.
        TestSupport.idleUntil(() -> AppDatabase.getInstance(main).paymentTypesDao().getPaymentTypes().size() == 2);
        main.findViewById(R.id.lyt_settings).performClick();
        // Acc.nextOther yields the OtherActivity started by the settings click.
        OtherActivity a = Acc.nextOther();
        TestSupport.idleUntil(() -> "Mobile balance".equals(text(a, R.id.tv_selected_source)));
        a.findViewById(R.id.lyt_payment_sources).performClick();
        assertTrue(Acc.shown(a) instanceof PaymentSourceFragment);
        RecyclerView rv = a.findViewById(R.id.rv_payment_sources);
        TestSupport.idleUntil(() -> rv.getChildCount() == 2);
        // Row 0 starts marked, matching "Mobile balance" as the selected source; row 1, which is
        // "Bank card" according to the last check, starts unmarked.
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.iv_payment_source_selected).getVisibility());
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.iv_payment_source_selected).getVisibility());
        rv.getChildAt(1).performClick();
        SweetAlertDialog done = Acc.dialog(str(R.string.payment_type));
        assertEquals(str(R.string.payment_type_changed), done.getContentText());
        // The mark moves only after the change is confirmed, so the test waits for row 0 to lose
        // it before checking that row 1 gained it.
        TestSupport.idleUntil(() -> rv.getChildAt(0).findViewById(R.id.iv_payment_source_selected).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.iv_payment_source_selected).getVisibility());
        a.findViewById(R.id.iv_back).performClick();
        // Going back must show the new source on the settings row, so the change has to reach
        // whatever settings reads on return.
        TestSupport.idleUntil(() -> "Bank card".equals(text(a, R.id.tv_selected_source)));
    }
}

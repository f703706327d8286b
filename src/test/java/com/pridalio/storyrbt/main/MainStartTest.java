/*
 * Robolectric tests that start MainActivity against the test backend and check what it stores,
 * shows and launches. Each test signs a user in through the backend helper and starts the
 * activity. It then idles or polls the main looper until a fetch reaches the Room database, a
 * dialog appears or an intent is started. The database singleton from db() is read directly to
 * check what start and resume saved. Popups are found by a view id they contain, and launched
 * screens by the class their intent targets. Drawer, header and intent-extra tests click real
 * views and check which fragment OtherActivity or MainActivity then shows.
 */
package com.pridalio.storyrbt.main;

import static com.pridalio.storyrbt.main.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.ui.activities.BhutanPINVerificationActivity;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.ui.fragments.mainfragments.LibraryFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.FaqFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.HelpCenterFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.LanguagesFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.PlanSelectionFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.ProfileOverviewFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.SettingsFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.TermsConditionsFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.VerifySubscriptionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

/** What the main screen does on start and resume, its popups, and the drawer and header entries. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    /**
     * Returns the database instance for the test application; the assertions read it after the
     * activity's fetches have landed.
     */
    private static AppDatabase db() {
        return AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startAndResumeStoreWhatTheAppNeeds() {
        // Bob is signed in first only so that the backend has him as owner of a story assigned to
        // ME; signing Ann back in before start() makes her the user the activity loads for.
        BackendStandIn backend = signedIn();
        TestSupport.signIn(backend, BOB, "Bob", "Ray");
        backend.createStory(BOB, "For Ann", false, Collections.singletonList(ME), 201);
        TestSupport.signIn(backend, ME, "Ann", "Lee");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // Waits on both values together because payment types and subscription status come from
        // separate requests and either can land first; reading only one would race the other.
        TestSupport.idleUntil(() -> db().paymentTypesDao().getPaymentTypes().size() == 2 && db().subscriptionDao().getSubscriptionStatus() != null);
        assertEquals("Mobile balance", db().paymentTypesDao().getPaymentTypes().get(0).getName());
        assertFalse(db().subscriptionDao().getSubscriptionStatus().isSubscribed());
        assertEquals("0", db().subscriptionDao().getSubscriptionStatus().getPlanId());
        assertFalse(new AppPreferences(main).getBoolean("inReview"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_settings).getVisibility());
        // The assigned-story list is only expected after two seconds of looper time, so the clock
        // is moved forward before the database is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.idleUntil(() -> db().storyDao().getAllStories().size() == 1);
        assertEquals("For Ann", db().storyDao().getAllStories().get(0).getStoryTitle());
        // No waiting PIN was set for this user, so the PIN screen must not have been started.
        assertNull(startedScreen(BhutanPINVerificationActivity.class));
        // on resume the stories assigned to me are fetched again
        backend.createStory(BOB, "New for Ann", false, Collections.singletonList(ME), 202);
        // Pause then resume reruns the resume-time fetch; the newly created story is expected
        // first in the stored list, which is why index 0 is compared.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.idleUntil(() -> "New for Ann".equals(db().storyDao().getAllStories().get(0).getStoryTitle()));
    }

    @Test
    public void waitingPinOpensThePinScreen() {
        // setWaitingPin marks ME as having a pending PIN, and starting alone, with no click, must
        // launch the PIN screen.
        signedIn().setWaitingPin(ME, true);
        start();
        TestSupport.idleUntil(() -> startedScreen(BhutanPINVerificationActivity.class) != null);
    }

    @Test
    public void subscribePopupClosesAndOpensPlans() {
        signedIn();
        start();
        // The subscribe popup is located by the id of its subscribe button; it is shown
        // asynchronously, so the test polls for it.
        TestSupport.idleUntil(() -> dialogWith(R.id.btn_subscribe) != null);
        Dialog popup = dialogWith(R.id.btn_subscribe);
        popup.findViewById(R.id.iv_close).performClick();
        assertFalse(popup.isShowing());
        // Closing with the close icon only dismisses the popup and must not open the plans screen.
        assertNull(startedScreen(OtherActivity.class));
        // A second start gives a fresh popup for testing the other button, since the first one was
        // dismissed.
        start();
        TestSupport.idleUntil(() -> dialogWith(R.id.btn_subscribe) != null);
        dialogWith(R.id.btn_subscribe).findViewById(R.id.btn_subscribe).performClick();
        // The subscribe button dismisses the popup before OtherActivity is started with
        // PlanSelectionFragment.
        assertNull(dialogWith(R.id.btn_subscribe));
        assertTrue(other(startedScreen(OtherActivity.class)) instanceof PlanSelectionFragment);
    }

    @Test
    public void noSubscribePopupForASubscriber() {
        // setPaid with plan id "2" makes the backend report ME as subscribed; the stored status
        // must carry that plan, and no subscribe popup may appear.
        signedIn().setPaid(ME, "2");
        start();
        TestSupport.idleUntil(() -> db().subscriptionDao().getSubscriptionStatus() != null);
        assertTrue(db().subscriptionDao().getSubscriptionStatus().isSubscribed());
        assertEquals("2", db().subscriptionDao().getSubscriptionStatus().getPlanId());
        assertNull(dialogWith(R.id.btn_subscribe));
    }

    @Test
    public void defaultDialerPopupRequestsTheRole() {
        signedIn();
        start();
        // Checked right after start with no idling, so the default-dialer popup is shown during
        // setup; it is found by its next button.
        Dialog popup = dialogWith(R.id.btn_next);
        assertNotNull(popup);
        popup.findViewById(R.id.btn_next).performClick();
        assertFalse(popup.isShowing());
        // The next button must start RoleManager's request-role intent for the dialer role, picked
        // out among the started intents by its action.
        Intent request = started(i -> RoleManager.ACTION_REQUEST_ROLE.equals(i.getAction()));
        assertEquals(RoleManager.ROLE_DIALER, request.getStringExtra(Intent.EXTRA_ROLE_NAME));
    }

    @Test
    public void noDialerPopupWhenTheAppIsTheDialer() {
        signedIn();
        Context app = RuntimeEnvironment.getApplication();
        // Making the app's own package the default dialer in the telecom shadow is the condition
        // that keeps the dialer popup away.
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
        start();
        assertNull(dialogWith(R.id.btn_next));
    }

    @Test
    public void drawerShowsTheUser() {
        BackendStandIn backend = signedIn();
        // Points imagePath at a file the backend serves, built by replacing the API path of its
        // base URL; the drawer's profile picture is later expected to load from it.
        new AppPreferences(RuntimeEnvironment.getApplication()).putString("imagePath", backend.baseUrl().replace("api/v1/", "files/category/1.png"));
        MainActivity main = start().get();
        main.findViewById(R.id.iv_open_drawer_layout).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        TestSupport.idleUntil(() -> { // the drawer slides in frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // computeScroll advances the drawer's settle animation one step; without it the drawer
            // would not report open while the looper is driven by hand.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        // The header joins first and last name with a space and shows ME's number as the mobile
        // line.
        assertEquals("Ann Lee", text(main.getWindow().getDecorView(), R.id.tv_name));
        assertEquals(ME, text(main.getWindow().getDecorView(), R.id.tv_mobile));
        assertEquals("Version 1.09 - Live", text(main.getWindow().getDecorView(), R.id.tv_app_version));
        // The picture loads asynchronously and counts as loaded only once it is a bitmap not
        // created from R.drawable.user.
        TestSupport.idleUntil(() -> {
            Drawable picture = ((ImageView) main.findViewById(R.id.civ_profile_picture)).getDrawable();
            return picture instanceof BitmapDrawable && shadowOf(picture).getCreatedFromResId() != R.drawable.user;
        });
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        signedIn();
        MainActivity main = start().get();
        // Drawer rows 0 to 4 map by position to the entries of the array below.
        RecyclerView options = rows((RecyclerView) main.findViewById(R.id.rv_drawer_options), 5);
        // Position 1 is null because that entry shares an invite instead of opening a screen;
        // inviteFriendsSharesTheLinkWithTheUserId covers it.
        Class<?>[] screens = {ProfileOverviewFragment.class, null, FaqFragment.class, TermsConditionsFragment.class, HelpCenterFragment.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null)
                continue;
            options.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertTrue(screens[i].isInstance(other(startedScreen(OtherActivity.class))));
        }
    }

    @Test
    public void inviteFriendsSharesTheLinkWithTheUserId() {
        signedIn();
        MainActivity main = start().get();
        // Position 1 of the drawer list is the invite entry.
        rows((RecyclerView) main.findViewById(R.id.rv_drawer_options), 5).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The share intent is only looked for after the looper has idled, so work posted by the
        // click has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = started(i -> Intent.ACTION_SEND.equals(i.getAction()));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("text/plain", share.getType());
        assertEquals("https://links.example/invite/?invitedby=" + ME, Uri.parse(text.substring(text.indexOf("https://"))).getQueryParameter("link"));
    }

    @Test
    public void languageFlagAndSettingsOpenTheirScreens() {
        signedIn();
        // A stored language of ru-RU must select the Russian flag drawable for the header's
        // language button.
        new AppPreferences(RuntimeEnvironment.getApplication()).putString("language", "ru-RU");
        MainActivity main = start().get();
        ImageView flag = main.findViewById(R.id.civ_language);
        assertEquals(R.drawable.flag_russian_federation, shadowOf(flag.getDrawable()).getCreatedFromResId());
        flag.performClick();
        assertTrue(other(startedScreen(OtherActivity.class)) instanceof LanguagesFragment);
        main.findViewById(R.id.lyt_settings).performClick();
        assertTrue(other(startedScreen(OtherActivity.class)) instanceof SettingsFragment);
    }

    @Test
    public void fragmentNameOpensTheAskedPage() {
        signedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The fragmentName extra picks the starting page: LibraryFragment's class name moves the
        // home pager to index 1.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent.putExtra("fragmentName", LibraryFragment.class.getName())).setup().get();
        assertEquals(1, main.vpHome.getCurrentItem());
        // The same intent is reused and putExtra replaces the earlier value;
        // VerifySubscriptionFragment is expected in the main frame container rather than as a
        // pager page.
        main = Robolectric.buildActivity(MainActivity.class, intent.putExtra("fragmentName", VerifySubscriptionFragment.class.getName())).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.lyt_main_frame) instanceof VerifySubscriptionFragment);
    }
}

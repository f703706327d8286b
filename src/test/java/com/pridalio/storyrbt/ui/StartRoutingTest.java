/*
 * Robolectric tests of where SplashActivity sends a user: with nothing stored it shows
 * WelcomeFragment with visible sign-up and sign-in buttons, and with the logged-in preference set
 * it starts MainActivity and finishes itself.
 */
package com.pridalio.storyrbt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.SplashActivity;
import com.pridalio.storyrbt.ui.fragments.splashfragments.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    @Test
    public void newUserSeesWelcomeWithSignUpAndSignIn() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The idle lets the fragment transaction commit, so the frame holds the welcome fragment
        // when looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.lyt_splash_frame) instanceof WelcomeFragment);
        // isShown also requires every parent to be visible, not only the button itself.
        assertTrue(activity.findViewById(R.id.btn_sign_up).isShown());
        assertTrue(activity.findViewById(R.id.btn_sign_in).isShown());
    }

    @Test
    public void verifiedUserLandsOnMainActivity() {
        // The flag is written before the activity is built, since the routing checked here happens
        // within setup() with no looper idle.
        new AppPreferences(RuntimeEnvironment.getApplication()).putBoolean(AppPreferences.IS_LOGGED_IN, true);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Tests ForceUpdateChecker and the splash prompt, with Remote Config defaults as the values they
 * read. remoteConfig sets the required flag, the current version and the store URL. The splash is
 * then idled four seconds for the prompt, and the checker is also called directly with a callback
 * that records the URL it would open.
 */
package com.pridalio.storyrbt.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.ForceUpdateChecker;
import com.pridalio.storyrbt.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The force-update prompt when Remote Config says the installed version (1.09) is too old. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

    /**
     * Store URL given to Remote Config; the prompt's confirm button must open it in an ACTION_VIEW
     * intent.
     */
    private static final String STORE = "https://store.example/storyrbt";

    private static void remoteConfig(boolean required, String currentVersion) {
        Map<String, Object> values = new HashMap<>();
        values.put(ForceUpdateChecker.KEY_UPDATE_REQUIRED, required);
        values.put(ForceUpdateChecker.KEY_CURRENT_VERSION, currentVersion);
        values.put(ForceUpdateChecker.KEY_UPDATE_URL, STORE);
        // Only defaults are set and nothing is fetched, so these are the values the checker reads.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
    }

    @Test
    public void splashShowsUpdatePromptThatOpensStore() {
        remoteConfig(true, "1.10");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Four seconds of looper time lets the splash run its check and show the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        SweetAlertDialog dialog = Flow.sweetDialog();
        assertEquals(activity.getString(R.string.new_version), dialog.getTitleText());

        dialog.findViewById(R.id.confirm_button).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        // Update leaves the prompt on screen, while cancel finishes the splash.
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promptOnlyWhenRequiredAndNewer() {
        // Each case is the required flag, the remote version and whether a prompt is expected.
        // Versions compare by numeric parts against the installed 1.09: 1.9 counts as equal and
        // 1.08.9 as older, so neither prompts, while 1.9.1 and 2 do. With the flag false nothing
        // prompts.
        Object[][] cases = {{false, "2.0", false}, {true, "1.09", false}, {true, "1.9", false}, {true, "1.08.9", false},
                {true, "1.9.1", true}, {true, "2", true}};
        for (Object[] c : cases) {
            remoteConfig((Boolean) c[0], (String) c[1]);
            String[] asked = {null};
            ForceUpdateChecker.with(RuntimeEnvironment.getApplication()).onUpdateNeeded(url -> asked[0] = url).check();
            // The version string is the assertion message, so a failing case names itself.
            assertEquals(c[1].toString(), c[2], asked[0] != null);
        }
        remoteConfig(false, "2.0");
        // With the flag off, the splash must show no SweetAlert at all.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(Flow.sweetDialog());
    }
}

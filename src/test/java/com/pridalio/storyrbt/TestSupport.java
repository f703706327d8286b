package com.pridalio.storyrbt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.AppDatabase;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the backend stand-in, a signed-in subscriber, and waiting for replies on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** The backend stand-in for this test, emptied; the app's Room database starts empty too. */
    public static BackendStandIn backend() {
        BackendStandIn backend = BackendStandIn.shared();
        // replies still on their way to an earlier test's screens are delivered before its database is dropped
        if (ApiClient.client != null) {
            // Waits up to 10 s for calls still in flight, then idles so their callbacks run
            // against the earlier test's state.
            long end = System.currentTimeMillis() + 10000;
            while (ApiClient.client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end)
                sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reset only after draining, so a late reply cannot touch the data of the new test.
        backend.reset();
        try {
            // Clearing the static field makes the next access build a new database; the field name
            // must match AppDatabase.
            Field instance = AppDatabase.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaving old data
            // behind.
            throw new AssertionError(e);
        }
        return backend;
    }

    /** Signs the subscriber in on the stand-in and keeps the session as the verification screen does. */
    public static AppPreferences signIn(BackendStandIn backend, String phone, String firstName, String lastName) {
        // The session array holds userId, token and refreshToken, in that order.
        String[] session = backend.signIn(phone, firstName, lastName);
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.putString("userId", session[0]);
        preferences.putString("token", session[1]);
        preferences.putString("refreshToken", session[2]);
        preferences.putString("firstName", firstName);
        preferences.putString("lastName", lastName);
        preferences.putBoolean(AppPreferences.IS_LOGGED_IN, true);
        return preferences;
    }

    /** Runs the main looper until the condition holds (replies arrive on it), at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before each check, and checks once more after the deadline has passed before
            // failing.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in 10 s");
            // The short sleep gives background threads time to post to the main looper.
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

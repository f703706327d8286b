/*
 * Exercises the app's session handling under Robolectric against a BackendStandIn, with each test
 * starting signed in as Ann Lee. Calls made through service() pass through the app's own client
 * setup and are then recorded in the sent list, so tests can check the exact headers that reached
 * the network. The tests that end a session (an expired refresh token, a 403 block, or logout) all
 * finish in assertBackOnPhoneScreen. That helper waits for a SplashActivity intent, checks the
 * cleared preferences and then runs that activity until the sign-in screen is shown.
 */
package com.pridalio.storyrbt.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.SplashActivity;
import com.pridalio.storyrbt.ui.fragments.splashfragments.AuthenticationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import cn.pedant.SweetAlert.SweetAlertDialog;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** RetrofitInterceptor's headers, token refresh on 401, the phone screen on 403, and logout from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Built anew in setUp for each test; its token and block state decide how requests are
     * answered.
     */
    private BackendStandIn backend;
    /**
     * Returned by signing in; tests read the stored token, refreshToken, userId and names from it.
     */
    private AppPreferences preferences;
    /**
     * Holds requests in the order they reached the network interceptor, so index 0 is the first
     * call a test makes; JUnit makes a new instance per test, so the list starts empty each time.
     */
    private final List<Request> sent = new ArrayList<>();

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        preferences = TestSupport.signIn(backend, Flow.PHONE, "Ann", "Lee");
    }

    /** The app's SOService on a client that also records each request as it goes out, after the interceptor. */
    private SOService service() {
        ApiClient.getClient();
        // A network interceptor runs after application interceptors, so each recorded request
        // already carries the headers the client added; newBuilder copies leave the shared
        // Retrofit and OkHttp instances unchanged.
        return ApiClient.getClient().newBuilder().client(ApiClient.client.newBuilder().addNetworkInterceptor(chain -> {
            sent.add(chain.request());
            // The request is passed on as it is, so recording does not change what the backend
            // receives.
            return chain.proceed(chain.request());
        }).build()).build().create(SOService.class);
    }

    /** Starts the app as the launcher does; a signed-in user gets MainActivity. */
    private MainActivity mainScreen() {
        // For a signed-in user the splash launch starts MainActivity; Robolectric only queues that
        // intent, so it is taken from the application and launched here.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Waits for the app to open the phone screen, opens it as started and checks the session is gone. */
    private void assertBackOnPhoneScreen() {
        // One-element array so the polling lambda can hand out the intent it finds.
        Intent[] next = {null};
        TestSupport.idleUntil(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents for other activities are taken off the queue and dropped while polling; only
            // a SplashActivity intent ends the wait.
            if (i != null && SplashActivity.class.getName().equals(i.getComponent().getClassName())) next[0] = i;
            return next[0] != null;
        });
        // A cleared session reads as false, and userId and firstName read as empty strings, not
        // null.
        assertFalse(preferences.getBoolean(AppPreferences.IS_LOGGED_IN));
        assertEquals("", preferences.getString("userId"));
        assertEquals("", preferences.getString("firstName"));
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, next[0]).setup();
        TestSupport.idleUntil(() -> Flow.shown(splash.get()) instanceof AuthenticationFragment);
        assertEquals(splash.get().getString(R.string.sign_in), Flow.text(splash.get(), R.id.tv_title));
    }

    /**
     * Covers three request groups: register (public, JSON body), isInReview (neither language nor
     * token), and subscriptionStatus (bearer token plus appInstanceId).
     */
    @Test
    public void headerGroupsFollowTheRequestPath() throws IOException {
        // This deviceId is what shows up as appInstanceId on the authorized call below.
        preferences.putString("deviceId", "device-1");
        SOService service = service();
        service.registerRequest(RequestBody.create(Utils.mediaType(), "{\"phoneNumber\":\"998901112233\"}")).execute();
        service.isInReviewRequest().execute();
        service.subscriptionStatusRequest().execute();
        // headers() returns every value, so comparing with a one-element list also catches a
        // header that was added twice.
        for (Request r : sent) assertEquals(List.of("1.09"), r.headers("app-version"));
        assertEquals(List.of("en-US"), sent.get(0).headers("Accept-Language"));
        assertEquals("application/json", sent.get(0).header("Content-Type"));
        assertNull(sent.get(0).header("Authorization"));
        assertNull(sent.get(1).header("Accept-Language"));
        assertNull(sent.get(1).header("Authorization"));
        assertEquals(List.of("Bearer " + preferences.getString("token")), sent.get(2).headers("Authorization"));
        assertEquals(List.of("device-1"), sent.get(2).headers("appInstanceId"));
        assertEquals(List.of("en-US"), sent.get(2).headers("Accept-Language"));
    }

    @Test
    public void expiredTokenIsRefreshedOrTheSessionEnds() throws IOException {
        String token = preferences.getString("token"), refresh = preferences.getString("refreshToken");
        // With false the refresh succeeds, as the following asserts show; with true, below, the
        // refresh fails and the session ends.
        backend.expireTokens(Flow.PHONE, false);
        assertEquals(200, service().subscriptionStatusRequest().execute().code());
        // Exactly two requests went through this client: the rejected original and the retry. The
        // refresh call itself is not among them.
        assertEquals(2, sent.size());
        assertEquals("Bearer " + token, sent.get(0).header("Authorization"));
        // Both the token and the refresh token were rotated and saved before the retry.
        assertNotEquals(token, preferences.getString("token"));
        assertNotEquals(refresh, preferences.getString("refreshToken"));
        assertEquals(List.of("Bearer " + preferences.getString("token")), sent.get(1).headers("Authorization"));
        backend.expireTokens(Flow.PHONE, true);
        // MainActivity's startup calls now meet tokens that cannot be refreshed.
        mainScreen();
        assertBackOnPhoneScreen();
    }

    @Test
    public void unauthorizedAnswerWithNoTokenStoredIsReturned() throws Exception {
        // With no stored token the interceptor has nothing to refresh, so the 401 should come back
        // to the caller.
        preferences.putString("token", null);
        // a fresh interceptor: the shared one keeps the refresh count that earlier tests left
        Interceptor interceptor = ReflectionHelpers.callConstructor(Class.forName("com.pridalio.storyrbt.network.RetrofitInterceptor").asSubclass(Interceptor.class));
        // The second interceptor answers every call with 401 without touching the network, so any
        // retry would also get 401.
        OkHttpClient answers401 = new OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor(chain -> new Response.Builder().request(chain.request())
                .protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized").body(ResponseBody.create(null, "")).build()).build();
        Request request = new Request.Builder().url(ApiClient.getClient().baseUrl() + "subscriber/subscriptionStatus").build();
        // Runs off the main thread on a thread with its own Looper. The 10-second limit turns a
        // retry loop or a hang into a failure instead of a stuck test.
        Future<Integer> code = Executors.newSingleThreadExecutor().submit(() -> {
            Looper.prepare(); // App.getCurrentActivity() makes an Activity when none is shown
            return answers401.newCall(request).execute().code();
        });
        assertEquals(401, (int) code.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void forbiddenAnswerSendsUserToPhoneScreen() {
        // The blocked user gets 403 answers on the main screen's calls.
        backend.block(Flow.PHONE);
        mainScreen();
        assertBackOnPhoneScreen();
        // The user is also told why with the session_expired toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutFromDrawerClearsSessionAndShowsPhoneScreen() {
        MainActivity main = mainScreen();
        main.findViewById(R.id.lyt_Logout).performClick();
        // Logout asks for confirmation first; tapping confirm on the NORMAL_TYPE dialog is what
        // ends the session.
        Flow.tapDialog(SweetAlertDialog.NORMAL_TYPE, R.id.confirm_button);
        // MainActivity finishes before the splash screen is opened.
        assertTrue(main.isFinishing());
        assertBackOnPhoneScreen();
    }
}

package com.pridalio.storyrbt.calls;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.*;
import android.widget.TextView;

import com.android.internal.telecom.*;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.network.*;
import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.services.CallService;
import com.pridalio.storyrbt.ui.activities.CallActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's side of the default dialer, as Telecom drives it: binds CallService, gives it an in-call
 * adapter that records what the app asks of the call ("answerCall[c1, 0]", "mute[true]", ...), and adds
 * and updates call "c1" through the service's binder.
 */
final class Telecom {

    static final String ME = "998901112233", CALLEE = "998907778899";

    final List<String> requests = new ArrayList<>();
    private final List<CallActivity> screens = new ArrayList<>();
    final CallService service = Robolectric.setupService(CallService.class);
    /**
     * InCallService returns its binder for SERVICE_INTERFACE; calls on it reach the service
     * through its main-thread handler, hence the idle after each.
     */
    private final IInCallService binder = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
    private ParcelableCall call;

    Telecom() throws Exception {
        binder.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    // Proxy passes null args for methods without parameters; Arrays.toString gives
                    // the "[c1, 0]" form.
                    requests.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // The adapter's methods return nothing, so null fits every one.
                    return null;
                }));
        // a call screen comes over the lock screen (unlocked, Robolectric calls back the null dismiss callback)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    /** Adds the call; returns the screen CallService opened for it. */
    CallActivity add(String number, int state) throws Exception {
        // Every call is "c1", so a later add replaces the kept call and update always targets the
        // last one added.
        call = new ParcelableCall.ParcelableCallBuilder().setId("c1").setState(state).setHandle(Uri.parse("tel:" + number))
                .setChildCallIds(new ArrayList<>()).setConferenceableCallIds(new ArrayList<>())
                .setCannedSmsResponses(new ArrayList<>()).createParcelableCall();
        binder.addCall(call);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is built from the intent CallService started, so it gets the same extras a
        // real launch would.
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    CallActivity open(Intent intent) {
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        screens.add(screen);
        return screen;
    }

    /** Releases the story players the screens still hold, so that they do not call into the next test. */
    void end() {
        for (CallActivity screen : screens) {
            Player player = ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer();
            if (player != null) player.release();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void update(int state) throws Exception {
        // Copies every field but the state, keeping id "c1" so the service updates the existing
        // call.
        call = ParcelableCall.ParcelableCallBuilder.fromParcelableCall(call).setState(state).createParcelableCall();
        binder.updateCall(call);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in with the callee Bob Ray and me (Ann Lee) signed in, my session kept. */
    static BackendStandIn signedIn() {
        BackendStandIn backend = TestSupport.backend();
        TestSupport.signIn(backend, CALLEE, "Bob", "Ray");
        TestSupport.signIn(backend, ME, "Ann", "Lee");
        return backend;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lets real time pass, and the main looper's clock with it. */
    static void pass(long millis) throws InterruptedException {
        // Steps of 100 ms advance looper time and wall time together, so work on other threads
        // (network, database) gets real time too. millis rounds up to whole steps: pass(150) runs
        // two steps, 200 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // 100 tries of 100 ms each give the 10 s of the message.
            if (i == 100) throw new AssertionError("condition not reached in 10 s");
            pass(100);
        }
    }

    /** The app's own listener on an ExoPlayer 2.14 SimpleExoPlayer. */
    static Player.EventListener listener(Player player) {
        // Reads SimpleExoPlayer's private fields by name (its inner player, its listener set, each
        // holder's listener); a player without these fields breaks the lookup.
        Object set = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "player"), "listeners");
        for (Object holder : (Iterable<?>) ReflectionHelpers.getField(set, "listeners")) {
            Object listener = ReflectionHelpers.getField(holder, "listener");
            // The first listener whose class is in the app's package is returned; library
            // listeners are passed over.
            if (listener.getClass().getName().startsWith("com.pridalio")) return (Player.EventListener) listener;
        }
        throw new AssertionError("no app listener on the player");
    }

    /** Keeps the stories assigned to me as MainActivity does with story/storiesAssignedToMe. */
    static List<AssignedStory> storeStoriesAssignedToMe() throws Exception {
        // A synchronous call on the test thread; Retrofit gives no body for an error response, so
        // a failed request throws here.
        List<AssignedStory> stories = ApiClient.getClient().create(SOService.class).storiesAssignedToMeRequest()
                .execute().body().getData().getAssigned();
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).storyDao().insertAll(stories);
        return stories;
    }
}

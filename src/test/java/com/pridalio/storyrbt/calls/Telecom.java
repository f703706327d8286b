package com.pridalio.storyrbt.calls;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.google.android.exoplayer2.Player;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.services.CallService;
import com.pridalio.storyrbt.ui.activities.CallActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The system's side of the default dialer, as Telecom drives it: binds CallService, hands it an
 * in-call adapter that records what the app asks of the call ("answerCall[c1, 0]", "mute[true]",
 * ...), then adds and updates the call through the service's binder.
 */
final class Telecom {

    static final String ME = "998901112233", CALLEE = "998907778899";

    final List<String> requests = new ArrayList<>();
    final CallService service = Robolectric.setupService(CallService.class);
    private final IInCallService binder = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
    private ParcelableCall call;

    Telecom() {
        IInCallAdapter adapter = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    requests.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        try {
            binder.setInCallAdapter(adapter);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        // A call screen comes over the lock screen; Robolectric's keyguard calls back the (null)
        // dismiss callback when the keyguard is not locked.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    /** Adds call "c1" with the number in the given state; returns the screen CallService opened for it. */
    CallActivity add(String number, int state) {
        call = new ParcelableCall.ParcelableCallBuilder().setId("c1").setState(state).setHandle(Uri.parse("tel:" + number))
                .setChildCallIds(new ArrayList<>()).setConferenceableCallIds(new ArrayList<>())
                .setCannedSmsResponses(new ArrayList<>()).createParcelableCall();
        try {
            binder.addCall(call);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(CallActivity.class, screen).setup().get();
    }

    void update(int state) {
        call = ParcelableCall.ParcelableCallBuilder.fromParcelableCall(call).setState(state).createParcelableCall();
        try {
            binder.updateCall(call);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given real time pass on the main looper too (timers, the call timer's stopwatch). */
    static void pass(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass (as pass does) until the condition holds, at most 10 s. */
    static void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 100) throw new AssertionError("condition not reached in 10 s");
            pass(100);
        }
    }

    /** The app's own listener on an ExoPlayer (SimpleExoPlayer.player.listeners, ExoPlayer 2.14). */
    static Player.EventListener listener(Player player) {
        Object listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "player"), "listeners");
        for (Object holder : (Iterable<?>) ReflectionHelpers.getField(listeners, "listeners")) {
            Object listener = ReflectionHelpers.getField(holder, "listener");
            if (listener.getClass().getName().startsWith("com.pridalio")) return (Player.EventListener) listener;
        }
        throw new AssertionError("no app listener on the player");
    }

    /** Keeps the stories assigned to me as MainActivity does after story/storiesAssignedToMe; returns them. */
    static List<AssignedStory> storeStoriesAssignedToMe() {
        try {
            List<AssignedStory> stories = ApiClient.getClient().create(SOService.class).storiesAssignedByToRequest()
                    .execute().body().getData().getAssigned();
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).storyDao().insertAll(stories);
            return stories;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

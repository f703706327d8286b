package com.pridalio.storyrbt.calls;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static com.pridalio.storyrbt.calls.Telecom.CALLEE;
import static com.pridalio.storyrbt.calls.Telecom.ME;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.telecom.Call;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pridalio.storyrbt.*;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.services.IncomingCallReceiver;
import com.pridalio.storyrbt.ui.activities.*;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Calls placed or answered with another dialer: IncomingCallReceiver watches the phone state. */
@RunWith(RobolectricTestRunner.class)
public class OtherDialerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void setUp() {
        backend = Telecom.signedIn();
        // lastState is static and outlives a test, so each test resets it to idle whatever state
        // the previous test left.
        ReflectionHelpers.setStaticField(IncomingCallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        // Both permissions are granted by default; one test denies READ_CALL_LOG to check that no
        // popup opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
    }

    /** The system's phone-state broadcast; it carries the number for an app that may read the call log. */
    private void phoneState(String state, String number) {
        Intent broadcast = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) broadcast.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(broadcast);
        // The broadcast is delivered on the main looper, so idling lets the receiver handle it
        // before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** I dial the callee with another dialer; returns the popup the receiver opened, or null. */
    private IncomingCallActivity dial() {
        phoneState(EXTRA_STATE_OFFHOOK, CALLEE);
        // Advances the main looper 900 ms before looking for the popup; if nothing was started by
        // then, dial returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Intent popup = shadowOf(app).getNextStartedActivity();
        if (popup == null) return null;
        assertEquals(IncomingCallActivity.class.getName(), popup.getComponent().getClassName());
        // The receiver passes the phone state it saw on to the popup.
        assertEquals(EXTRA_STATE_OFFHOOK, popup.getStringExtra("state"));
        return Robolectric.buildActivity(IncomingCallActivity.class, popup).setup().get();
    }

    /** The floating story view the popup put over the other dialer. */
    private static View overlay(IncomingCallActivity popup) {
        // Robolectric's window-manager shadow lists the views added to it; the overlay is the one
        // that holds the copy button, so null means no overlay is attached.
        ShadowWindowManagerImpl windows = Shadow.extract(popup.getSystemService(Application.WINDOW_SERVICE));
        for (View view : windows.getViews()) if (view.findViewById(R.id.btn_copy_story) != null) return view;
        return null;
    }

    @Test
    public void dialingWithAnotherDialerShowsTheStoryPopupWithItsControls() throws Exception {
        String story = backend.createStory(CALLEE, "Hello", false, Collections.singletonList(ME), 101, 102);
        Telecom.storeStoriesAssignedToMe();
        IncomingCallActivity popup = dial();
        TestSupport.idleUntil(() -> overlay(popup) != null && !backend.records().isEmpty());
        View overlay = overlay(popup);
        assertEquals("Bob Ray", ((TextView) overlay.findViewById(R.id.tv_name)).getText().toString());
        PlayerView view = overlay.findViewById(R.id.player_view);
        TestSupport.idleUntil(() -> view.getPlayer().getCurrentTimeline().getWindowCount() == 2);
        Map<String, Object> cdr = backend.records().get(0);
        assertEquals(CALLEE, cdr.get("calledNumber"));
        assertEquals(story, cdr.get("storyId"));

        overlay.findViewById(R.id.btn_copy_story).performClick();
        TestSupport.idleUntil(() -> app.getString(R.string.story_copied).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppDatabase.getInstance(app).storyDao().getStoryById(story).getCopied());

        // Cast so the volume can be read; the mute button toggles the volume between 0 and 1.
        SimpleExoPlayer player = (SimpleExoPlayer) view.getPlayer();
        overlay.findViewById(R.id.ib_toggle_mute).performClick();
        assertEquals(0f, player.getVolume(), 0f);
        overlay.findViewById(R.id.ib_toggle_mute).performClick();
        assertEquals(1f, player.getVolume(), 0f);

        // Minimizing asks for picture-in-picture; the layout only changes once the mode change is
        // reported.
        overlay.findViewById(R.id.ib_minimize).performClick();
        assertTrue(popup.isInPictureInPictureMode());
        popup.onPictureInPictureModeChanged(true, new Configuration()); // as the system does once the window is small
        assertEquals(View.VISIBLE, popup.findViewById(R.id.lyt_pip_mode).getVisibility());
        // The same player moves to the picture-in-picture view, and the overlay is removed until
        // the mode ends.
        assertSame(player, ((PlayerView) popup.findViewById(R.id.pip_player_view)).getPlayer());
        assertNull(overlay(popup));
        popup.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(View.GONE, popup.findViewById(R.id.lyt_pip_mode).getVisibility());
        assertNotNull(overlay(popup));

        // Closing posts work to the main looper, so it is idled before checking that the popup
        // finishes.
        overlay.findViewById(R.id.ib_close_popup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void endOfTheCallClosesThePopupAndTheCallScreen() throws Exception {
        backend.createStory(CALLEE, "Hello", false, Collections.singletonList(ME), 101);
        Telecom.storeStoriesAssignedToMe();
        // A call screen opened through Telecom as well, so one idle broadcast must close both it
        // and the popup.
        CallActivity screen = new Telecom().add(CALLEE, Call.STATE_DIALING);
        IncomingCallActivity popup = dial();
        phoneState(EXTRA_STATE_IDLE, null);
        assertTrue(popup.isFinishing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answeredIncomingCallIsReported() {
        // The number comes only with RINGING; OFFHOOK without a number then counts as the answer
        // of that incoming call.
        phoneState(EXTRA_STATE_RINGING, CALLEE);
        phoneState(EXTRA_STATE_OFFHOOK, null);
        TestSupport.idleUntil(() -> !backend.records().isEmpty());
        Map<String, Object> answered = backend.records().get(0);
        assertEquals("callAnswered", answered.get("type"));
        assertEquals(CALLEE, answered.get("callingNumber"));
        assertEquals(ME, answered.get("subscriber"));
        assertNull(shadowOf(app).getNextStartedActivity()); // no popup for incoming calls
    }

    @Test
    public void popupNeedsPhonePermissionsAVerifiedUserAndAStory() {
        // No story is created in this test, so the popup opens but finishes by itself.
        IncomingCallActivity popup = dial(); // no story assigned to me: the popup closes
        TestSupport.idleUntil(popup::isFinishing);
        assertNull(overlay(popup));
        // Idle between dials so each dial is a fresh change to off-hook.
        phoneState(EXTRA_STATE_IDLE, null);

        // Logged out, the receiver starts no popup.
        new AppPreferences(app).putBoolean(AppPreferences.IS_LOGGED_IN, false);
        assertNull(dial());
        phoneState(EXTRA_STATE_IDLE, null);
        new AppPreferences(app).putBoolean(AppPreferences.IS_LOGGED_IN, true);
        // Without call-log access the broadcast is treated as carrying no usable number, and no
        // popup opens.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        assertNull(dial());
    }

    @Test
    public void storyKeptHereWithoutVideosShowsTheServersVideos() throws Exception {
        backend.createStory(CALLEE, "Hello", false, Collections.singletonList(ME), 101);
        AssignedStory kept = Telecom.storeStoriesAssignedToMe().get(0);
        // The locally stored copy has an empty video list; the overlay still gets a player, built
        // from the server's videos.
        kept.setVideos(new ArrayList<>());
        AppDatabase.getInstance(app).storyDao().insertAll(Collections.singletonList(kept));
        IncomingCallActivity popup = dial();
        TestSupport.idleUntil(() -> overlay(popup) != null);
        assertNotNull(((PlayerView) overlay(popup).findViewById(R.id.player_view)).getPlayer());
    }

    @Test
    public void shortNumberGetsNoSubscribersStory() throws Exception {
        backend.createStory(CALLEE, "Hello", false, Collections.singletonList(ME), 101);
        Telecom.storeStoriesAssignedToMe();
        phoneState(EXTRA_STATE_OFFHOOK, "8899");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // The popup is built straight from the started intent, since dial would fail on the short
        // number's intent checks only as far as assertions go.
        Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        TestSupport.idleUntil(() -> !backend.records().isEmpty());
        // A short dialed number matches no subscriber, so the record has no storyId.
        assertNull(backend.records().get(0).get("storyId"));
    }
}

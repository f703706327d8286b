package com.pridalio.storyrbt.calls;

import static com.pridalio.storyrbt.calls.Telecom.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.view.View;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.android.exoplayer2.*;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pridalio.storyrbt.*;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.network.dao.StoryDao;
import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.ui.activities.CallActivity;
import com.pridalio.storyrbt.ui.activities.InviteUserDialogActivity;

import java.io.IOException;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * While I dial, the callee's story assigned to me plays on the call screen; it is reported, skipped or copied.
 * When the call ends, a callee who isn't on StoryRBT can be invited.
 */
@RunWith(RobolectricTestRunner.class)
public class DialingStoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    /**
     * Id returned by createStory; records and the local story table are checked against it.
     */
    private String story;
    private Telecom telecom;
    private StoryDao stories;

    @Before
    public void setUp() throws Exception {
        backend = Telecom.signedIn();
        // Two trailing values are passed after the assignee list, and the player later holds two
        // windows, hence the " / 2" position text.
        story = backend.createStory(CALLEE, "Hello", false, Collections.singletonList(ME), 101, 102);
        stories = AppDatabase.getInstance(app).storyDao();
        telecom = new Telecom();
    }

    @After
    public void tearDown() {
        telecom.end();
    }

    /**
     * Returns null once the screen has let go of its player, which the skip and error tests rely
     * on.
     */
    private static Player player(CallActivity screen) {
        return ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer();
    }

    @Test
    public void dialingPlaysTheStoryAssignedToMeAndReportsIt() throws Exception {
        Telecom.storeStoriesAssignedToMe();
        CallActivity screen = telecom.add(CALLEE, Call.STATE_DIALING);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.player_view).getVisibility());
        assertTrue(text(screen, R.id.tv_current_video_position).endsWith(" / 2"));
        assertEquals(CALLEE + " Bob Ray", text(screen, R.id.tv_number));
        // The full timeline and the first record both arrive asynchronously, so the test idles
        // until both hold before reading records().get(0).
        TestSupport.idleUntil(() -> player(screen).getCurrentTimeline().getWindowCount() == 2 && !backend.records().isEmpty());
        Map<String, Object> cdr = backend.records().get(0);
        assertEquals("videoCdr", cdr.get("type"));
        assertEquals(CALLEE, cdr.get("calledNumber"));
        assertEquals(story, cdr.get("storyId"));
        assertTrue(player(screen).getPlayWhenReady());
        assertEquals(Player.REPEAT_MODE_ALL, player(screen).getRepeatMode());
        // no video decodes here: ExoPlayer's calls are made as it makes them once a video plays
        Telecom.listener(player(screen)).onPlayerStateChanged(true, Player.STATE_READY);
        // The last adapter request is read because earlier requests may precede the route change
        // that playback triggers.
        assertEquals("setAudioRoute[8, null]", telecom.requests.get(telecom.requests.size() - 1));
        assertEquals(View.GONE, screen.findViewById(R.id.lyt_loading_story).getVisibility());
        // the controller's progress ticks (once a second) at 4.5 s of a 10 s video; each sets the progress, then the maximum
        for (int tick = 0; tick < 2; tick++) {
            // Called twice with 4500 of 10000 ms: the first call sets the progress while the
            // maximum is still the old one, then the maximum; only the second sets 4.5 under a
            // maximum already at 10.
            ReflectionHelpers.callInstanceMethod(screen, "startCountDown", from(long.class, 4500L), from(long.class, 10000L));
        }
        RoundCornerProgressBar progress = screen.findViewById(R.id.cpb_video_progress);
        // 4500 ms of 10000 ms shows as progress 4.5 of a maximum of 10.
        assertEquals(4.5f, progress.getProgress(), 0.01f);
        assertEquals(10f, progress.getMax(), 0.01f);
        assertEquals("5", text(screen, R.id.tv_video_duration_counter));
    }

    @Test
    public void storedStoryIsRefreshedFromTheServer() throws Exception {
        AssignedStory stored = Telecom.storeStoriesAssignedToMe().get(0);
        // Stored with only the first video, so reaching two windows proves the screen took the
        // server's version over the stored one.
        stored.setVideos(stored.getVideos().subList(0, 1)); // stored before the callee added a video
        stories.insertAll(Collections.singletonList(stored));
        CallActivity screen = telecom.add(CALLEE, Call.STATE_DIALING);
        // The player can still be null when the screen has not built it yet, hence the null check
        // before the timeline.
        TestSupport.idleUntil(() -> player(screen) != null && player(screen).getCurrentTimeline().getWindowCount() == 2);
        assertTrue(text(screen, R.id.tv_current_video_position).endsWith(" / 2"));
    }

    @Test
    public void skipHidesTheStoryAndReturnsToTheEarpiece() throws Exception {
        Telecom.storeStoriesAssignedToMe();
        CallActivity screen = telecom.add(CALLEE, Call.STATE_DIALING);
        screen.findViewById(R.id.tv_skip_video).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.player_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lyt_copy_story).getVisibility());
        // Skipping also detaches the player, and the audio goes back to route 1.
        assertNull(player(screen));
        assertEquals("setAudioRoute[1, null]", telecom.requests.get(telecom.requests.size() - 1));
    }

    @Test
    public void copyStoryKeepsItAsCopied() throws Exception {
        Telecom.storeStoriesAssignedToMe();
        CallActivity screen = telecom.add(CALLEE, Call.STATE_DIALING);
        screen.findViewById(R.id.lyt_copy_story).performClick();
        TestSupport.idleUntil(() -> screen.findViewById(R.id.tv_story_copied).getVisibility() == View.VISIBLE);
        // The flag is read from the local database, so the copy must have been written there as
        // well as sent.
        assertTrue(stories.getStoryById(story).getCopied());
        // the next refresh of my assigned stories keeps it copied; a later call offers no copy
        Telecom.storeStoriesAssignedToMe();
        assertTrue(stories.getStoryById(story).getCopied());
        // A second screen opened from the same intent must not offer the copy, both at once and
        // after the server's answer a second later.
        CallActivity next = telecom.open(screen.getIntent());
        assertFalse(next.findViewById(R.id.lyt_copy_story).isEnabled());
        Telecom.pass(1000);
        assertFalse(next.findViewById(R.id.lyt_copy_story).isEnabled());
    }

    @Test
    public void playerErrorEndsTheStoryButNotTheCall() throws Exception {
        Telecom.storeStoriesAssignedToMe();
        CallActivity screen = telecom.add(CALLEE, Call.STATE_DIALING);
        // Waits a second so the player exists and the server's answer is handled before the error
        // is raised.
        Telecom.pass(1000); // the server's answer is in
        Telecom.listener(player(screen)).onPlayerError(ExoPlaybackException.createForSource(new IOException("no video")));
        assertEquals(app.getString(R.string.player_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.player_view).getVisibility());
        assertNull(player(screen));
        // Only the story ends; the call screen stays open.
        assertFalse(screen.isFinishing());
    }

    /** Ends the dialed call and returns what the call screen started as it went, past the ended call's second. */
    private List<Intent> dialAndEnd(String number) throws Exception {
        // 500 ms dialing, then disconnect, then 1500 ms so anything the screen starts after the
        // end is caught.
        telecom.add(number, Call.STATE_DIALING);
        Telecom.pass(500);
        telecom.update(Call.STATE_DISCONNECTED);
        Telecom.pass(1500);
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so this drains the queue and the
        // next dial starts empty.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i);
        return started;
    }

    @Test
    public void endedCallOffersToInviteOnlyANumberNotOnStoryRbt() throws Exception {
        String stranger = "998905554433";
        // The callee is on StoryRBT, so none of the started screens may be the invite popup.
        for (Intent i : dialAndEnd(CALLEE)) assertNotEquals(InviteUserDialogActivity.class.getName(), i.getComponent().getClassName());
        Intent invite = dialAndEnd(stranger).stream()
                .filter(i -> InviteUserDialogActivity.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        assertEquals(stranger, invite.getStringExtra("number"));
        InviteUserDialogActivity popup = Robolectric.buildActivity(InviteUserDialogActivity.class, invite).setup().get();
        popup.findViewById(R.id.btn_invite).performClick();
        Intent sms = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The invite opens an SMS to the stranger via an smsto URI and the popup closes.
        assertEquals(Uri.fromParts("smsto", stranger, null), sms.getData());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void noStoryWithoutOneAssignedOrWhenNotVerified() throws Exception {
        // Cy assigns me nothing; signing me in again last keeps my session as the current one.
        TestSupport.signIn(backend, "998905554433", "Cy", "Doe");
        TestSupport.signIn(backend, ME, "Ann", "Lee");
        CallActivity screen = telecom.add("998905554433", Call.STATE_DIALING);
        TestSupport.idleUntil(() -> !backend.records().isEmpty());
        // A record is still sent for a callee with no story, only without storyId.
        assertNull(backend.records().get(0).get("storyId"));
        assertEquals(View.GONE, screen.findViewById(R.id.player_view).getVisibility());

        Telecom.storeStoriesAssignedToMe();
        // Once marked as logged out, dialing sends no further record and builds no player.
        new AppPreferences(app).putBoolean(AppPreferences.IS_LOGGED_IN, false);
        screen = telecom.add(CALLEE, Call.STATE_DIALING);
        Telecom.pass(1000);
        assertEquals(1, backend.records().size());
        assertNull(player(screen));
    }

    @Test
    public void shortDialedNumberPlaysNoSubscribersStory() throws Exception {
        Telecom.storeStoriesAssignedToMe();
        // The stored story belongs to the full callee number; a short number matches no
        // subscriber, and the record carries no storyId.
        telecom.add("8899", Call.STATE_DIALING);
        TestSupport.idleUntil(() -> !backend.records().isEmpty());
        assertNull(backend.records().get(0).get("storyId"));
    }
}

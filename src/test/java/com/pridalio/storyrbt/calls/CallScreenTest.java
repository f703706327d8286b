/*
 * Robolectric tests of the in-call screen with the app as the default dialer. The Telecom helper
 * adds a call in a given state, which brings up CallActivity, and then moves the call through
 * further states while the tests check labels, visibility and the call timer. The effect of clicks
 * on the screen and of the notification buttons is read from telecom.requests, which records each
 * call request as its name followed by its arguments, such as "disconnectCall[c1]". The click
 * helper idles the main looper after every click so the next click is accepted.
 */
package com.pridalio.storyrbt.calls;

import static com.pridalio.storyrbt.calls.Telecom.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.Call;
import android.view.View;

import com.pridalio.storyrbt.*;
import com.pridalio.storyrbt.services.*;
import com.pridalio.storyrbt.ui.activities.CallActivity;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNotificationManager;

/** As the default dialer: CallService opens CallActivity, Telecom's call states drive it, its controls act on the call. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Telecom telecom;

    @Before
    public void setUp() throws Exception {
        // The backend is prepared before the Telecom helper is built.
        TestSupport.backend();
        telecom = new Telecom();
    }

    /** ButterKnife takes a second click only once the looper has run. */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outgoingCallRunsFromDialingToItsEnd() throws Exception {
        CallActivity screen = telecom.add(CALLEE, Call.STATE_DIALING);
        assertEquals(app.getString(R.string.status_call_dialing), text(screen, R.id.tv_call_status));
        assertEquals(CALLEE, text(screen, R.id.tv_called_name));
        // While dialing, mute stays disabled, and it is enabled only once the call becomes active.
        assertFalse(screen.findViewById(R.id.lyt_mute).isEnabled());

        telecom.update(Call.STATE_ACTIVE);
        assertEquals(app.getString(R.string.status_call_active), text(screen, R.id.tv_call_status));
        assertTrue(screen.findViewById(R.id.lyt_mute).isEnabled());
        // Telecom.until waits until the timer reads "00:01", one second of active time.
        Telecom.until(() -> text(screen, R.id.tv_call_time).equals("00:01"));
        telecom.update(Call.STATE_HOLDING);
        // On hold the hang-up button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.hangup).getVisibility());
        telecom.update(Call.STATE_ACTIVE); // back from hold, the timer goes on
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hangup).getVisibility());
        Telecom.pass(200);
        // After more time has passed following the hold, the timer must not read "00:00".
        assertNotEquals("00:00", text(screen, R.id.tv_call_time));

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        telecom.update(Call.STATE_DISCONNECTED); // Telecom then removes the call: CallService.onCallRemoved
        assertEquals(View.GONE, screen.findViewById(R.id.hangup).getVisibility());
        // Disconnect finishes the screen, and the call is then removed.
        assertTrue(screen.isFinishing());
        // Hanging up through a new OngoingCall after the call has ended must not send another
        // disconnect for c1.
        new OngoingCall().hangup();
        assertFalse(telecom.requests.contains("disconnectCall[c1]"));
        // the ended call stays a second, then the screen is torn down
        assertNotNull(notifications.getNotification(42069));
        TestSupport.idleUntil(() -> notifications.getNotification(42069) == null);
    }

    @Test
    public void ringingCallIsAnsweredOrDeclinedThenShownActive() throws Exception {
        CallActivity screen = telecom.add(CALLEE, Call.STATE_RINGING);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lyt_incoming_call).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lyt_call).getVisibility());
        assertEquals(CALLEE, text(screen, R.id.tv_incoming_calling_name));
        assertEquals(app.getString(R.string.status_call_incoming), text(screen, R.id.tv_incoming_call_status));
        click(screen, R.id.answer);
        click(screen, R.id.hangup_incoming);
        // Both requests are recorded even though the call is still ringing when the decline is
        // clicked.
        assertTrue(telecom.requests.containsAll(Arrays.asList("answerCall[c1, 0]", "disconnectCall[c1]")));

        telecom.update(Call.STATE_ACTIVE);
        assertEquals(View.GONE, screen.findViewById(R.id.lyt_incoming_call).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lyt_call).getVisibility());
        // Once active, the incoming layout and the answer button are gone and the call layout
        // shows.
        assertEquals(View.GONE, screen.findViewById(R.id.answer).getVisibility());
    }

    @Test
    public void muteSpeakerKeypadAndHangUpActOnTheCall() throws Exception {
        CallActivity screen = telecom.add(CALLEE, Call.STATE_ACTIVE);
        click(screen, R.id.lyt_mute);
        click(screen, R.id.lyt_speaker);
        // 8 is CallAudioState.ROUTE_SPEAKER, and the second check shows that the speakerphone is
        // also switched on through AudioManager.
        assertTrue(telecom.requests.containsAll(Arrays.asList("mute[true]", "setAudioRoute[8, null]")));
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());

        click(screen, R.id.lyt_keypad);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tl_dialpad).getVisibility());
        // Opening the keypad shows the dial pad and changes the button label to "Hide".
        assertEquals(app.getString(R.string.hide), text(screen, R.id.tv_keypad));
        click(screen, R.id.key_5);
        click(screen, R.id.key_hex);
        // A long press on 0 enters "+".
        screen.findViewById(R.id.key_0).performLongClick();
        assertEquals("5#+", text(screen, R.id.et_digits));
        // The delete key removes one character, from "5#+" to "5#".
        click(screen, R.id.iv_delete_number);
        assertEquals("5#", text(screen, R.id.et_digits));
        // only tones reach the call: not '+' nor the delete key
        assertEquals(Arrays.asList("playDtmfTone[c1, 5]", "playDtmfTone[c1, #]"), telecom.requests.stream()
                .filter(r -> r.startsWith("playDtmfTone")).collect(Collectors.toList()));
        // A long press on delete clears all digits.
        screen.findViewById(R.id.iv_delete_number).performLongClick();
        assertEquals("", text(screen, R.id.et_digits));

        click(screen, R.id.hangup);
        assertTrue(telecom.requests.contains("disconnectCall[c1]"));
    }

    @Test
    public void notificationButtonsAnswerAndHangUp() throws Exception {
        telecom.add(CALLEE, Call.STATE_RINGING);
        // 42069 is the call notification id, and it is also used in
        // outgoingCallRunsFromDialingToItsEnd.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42069);
        assertEquals("notification", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        for (String action : new String[]{"ANSWER", "HANGUP"}) {
            Intent button = new Intent(app, NotificationActionReceiver.class).setAction(action);
            // FLAG_NO_CREATE returns only a PendingIntent that already exists, so request codes 0
            // and 1 must match those the notification used; otherwise the result is null and send
            // throws.
            PendingIntent.getBroadcast(app, action.equals("ANSWER") ? 0 : 1, button, PendingIntent.FLAG_NO_CREATE).send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both the answer and the hang-up buttons reach the call as requests.
        assertTrue(telecom.requests.containsAll(Arrays.asList("answerCall[c1, 0]", "disconnectCall[c1]")));
    }
}

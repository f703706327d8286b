/*
 * Acts as the in-call service that the telecom framework binds for calls. When a call is added, it
 * hands the call to OngoingCall, opens CallActivity and resolves the caller into a LocalContact.
 * One second later, when Utils.isXiaomi() holds and no CallActivity is showing, it starts
 * CallForegroundService with the state, caller and number. Removing a call clears OngoingCall,
 * stops that service if it was started, and finishes any open CallActivity. Audio route changes
 * are passed to CallActivity.changeAudioRoute.
 */
package com.pridalio.storyrbt.services;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import androidx.core.app.NotificationCompat;

import com.bosphere.filelogger.FL;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.pojo.LocalContact;
import com.pridalio.storyrbt.ui.activities.CallActivity;

public class CallService extends InCallService {

    public static final String ACTION_ANSWER = "ANSWER";
    public static final String ACTION_HANGUP = "HANGUP";
    private static final String CHANNEL_ID = "notification";
    private static final int NOTIFICATION_ID = 42069;
    private NotificationManager mNotificationManager;
    private String mStateText;
    private NotificationCompat.Builder mBuilder;
    /**
     * Static reference, set on each onCallAdded.
     */
    public static CallService inCallService;
    private LocalContact caller;
    private Intent serviceIntent;
    private int statusTextRes;

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        super.onCallAudioStateChanged(audioState);
        CallActivity.changeAudioRoute(this, audioState);
        FL.d("CallService onCallAudioStateChanged");
    }

    @Override
    public void onCallAdded(final Call call) {
        super.onCallAdded(call);
        inCallService = this;
        new OngoingCall().setCall(call);
        CallActivity.start(this, call);
        FL.d("CallService onCallAdded");
        caller = retrieveContactInformation(call);
        // The check runs after 1000 ms and reads CallActivity.callActivity at that moment, so the
        // service starts only if the activity requested by CallActivity.start has not appeared
        // within that second.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Utils.isXiaomi()&& CallActivity.callActivity == null) {

                    serviceIntent = new Intent(getApplicationContext(), CallForegroundService.class);
                    serviceIntent.putExtra("state", call.getState());
                    serviceIntent.putExtra("caller", caller);
                    // For a handle such as "tel:+15551234567" the extra is "+15551234567"; with no
                    // handle it is empty.
                    serviceIntent.putExtra("number", call.getDetails().getHandle() != null ? call.getDetails().getHandle().getSchemeSpecificPart() : "");
                    startService(serviceIntent);
                }
            }
        }, 1000);
    }

    @Override
    public void onCallRemoved(final Call call) {
        super.onCallRemoved(call);
        new OngoingCall().setCall(null);
        if (Utils.isXiaomi())
        if (serviceIntent != null)
            stopService(serviceIntent);
        FL.d("CallService onCallRemoved");
        FL.d("CallService callActivity " + CallActivity.callActivity);
        if (CallActivity.callActivity != null)
            CallActivity.callActivity.finish();
    }

    /**
     * A null handle yields the private-number label, and a number containing "voicemail" yields
     * the voicemail label. Otherwise the result pairs the number with the name from
     * Utils.getContactName, or with an empty name when none is found.
     */
    private LocalContact retrieveContactInformation(Call call) {

        Uri handle = call.getDetails().getHandle();
        String callerNumber = handle != null ? handle.getSchemeSpecificPart() : null;

        if (callerNumber == null) {
            return new LocalContact(getString(R.string.private_number), "", "");
        }
        if (callerNumber.contains("voicemail")) {
            return new LocalContact(getString(R.string.voice_mail), "", "");
        }
        String name = Utils.getContactName(this, callerNumber);
        if (name != null) {
            return new LocalContact(name, callerNumber, "");
        } else {
            return new LocalContact("", callerNumber, "");

        }
    }
}

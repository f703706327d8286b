package com.pridalio.storyrbt.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the answer and hang-up buttons of the ongoing-call notification (actions "ANSWER" and
 * "HANGUP", built by CallActivity and CallForegroundService) and applies them to the current call.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action strings must match the ones put into the notification's PendingIntents.
        if (CallService.ACTION_ANSWER.equals(intent.getAction())) {
            // A fresh OngoingCall acts on the shared static call. It does nothing when no call is
            // set.
            new OngoingCall().answer();
        } else if (CallService.ACTION_HANGUP.equals(intent.getAction())) {
            new OngoingCall().hangup();
        }
    }
}

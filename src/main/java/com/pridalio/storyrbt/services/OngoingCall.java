package com.pridalio.storyrbt.services;

import android.telecom.Call;
import android.telecom.VideoProfile;
import android.telephony.PhoneNumberUtils;

import androidx.annotation.Nullable;

import io.reactivex.subjects.BehaviorSubject;

/**
 * The call the system handed to CallService. The call and its state are static, so every
 * instance (CallService, CallActivity, NotificationActionReceiver each make their own) sees the
 * same call. state replays the current Call.STATE_* value to each new subscriber and then emits
 * every change, on the thread that registered the call (the main thread of CallService).
 */
public class OngoingCall {

    /**
     * This has no initial value, so subscribers receive nothing until a first call is set.
     */
    public static final BehaviorSubject<Integer> state = BehaviorSubject.create();

    /**
     * The call is static, so every instance shares it. It is null between calls.
     */
    private static Call call;

    private static final Call.Callback callback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int newState) {
            // The callback runs on the thread where it was registered.
            state.onNext(newState);
        }
    };

    public void setCall(@Nullable Call value) {
        // The old call's callback is removed first, so a replaced call can no longer push states
        // into state.
        if (call != null) {
            call.unregisterCallback(callback);
        }
        if (value != null) {
            value.registerCallback(callback);
            // The current state is emitted at once, because the callback only reports later
            // changes.
            state.onNext(value.getState());
        }
        // Setting null clears the call but leaves the last state in the subject.
        call = value;
    }

    public void answer() {
        if (call != null) {
            // The call is always answered as audio only.
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
        }
    }

    /**
     * Does nothing once the call is gone: CallActivity.onDestroy hangs up after CallService has
     * already cleared the call.
     */
    public void hangup() {
        if (call != null) {
            call.disconnect();
        }
    }

    /**
     * Sends one DTMF digit (0-9, * or #) to the call; other characters, such as the '\0' of the
     * delete key or '+', are not tones and are ignored.
     */
    public static void keypad(char c) {
        // The check keeps out characters that are not DTMF digits.
        if (call != null && PhoneNumberUtils.is12Key(c)) {
            // Playing the tone and stopping it at once sends one short tone per key press.
            call.playDtmfTone(c);
            call.stopDtmfTone();
        }
    }
}

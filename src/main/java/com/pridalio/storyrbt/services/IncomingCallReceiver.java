/*
 * Turns phone-state broadcasts into call events. onReceive reads the state and the caller number,
 * normalises the number and stores it in AppPreferences, maps the state string to a
 * TelephonyManager constant, and passes it to onCallStateChanged. That method compares the new
 * state with the previous one to pick a hook: RINGING then OFFHOOK is an answered incoming call,
 * OFFHOOK from any other state is an outgoing call, and IDLE ends whichever call was open.
 * lastState, callStartTime and isIncoming are static so the transition history outlives each
 * receiver instance; the other fields only carry data from the current broadcast to the hooks.
 */
package com.pridalio.storyrbt.services;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.ui.activities.IncomingCallActivity;

import java.io.IOException;
import java.util.Date;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallReceiver extends BroadcastReceiver {

    /**
     * Starts at IDLE, so the first RINGING or OFFHOOK counts as a change. It is only written at
     * the end of onCallStateChanged.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private Context context;
    private String savedNumber;
    private String name;
    private String state;
    /**
     * onOutgoingCallStarted copies this broadcast's extras into the activity intent, so it must be
     * set before onCallStateChanged runs.
     */
    private Intent intent;

    private AppPreferences preferences;
    private String number;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.intent = intent;
        this.context = context;
        preferences = new AppPreferences(context);

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);


        // Outgoing-call broadcasts only record the dialled number and cause no state change. Every
        // other action is handled as a phone-state broadcast and must carry EXTRA_STATE.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            number = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        } else {
            state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            if (intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER) != null) {
                number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (number != null && !number.isEmpty()) {
                    // Numbers that pass isGlobalPhoneNumber are saved as given, and any other
                    // number gets the stored countryCode prepended first. Either way
                    // "callingNumber" ends up holding the latest incoming caller, which
                    // onIncomingCallAnswered later sends.
                    if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
                        preferences.putString("callingNumber", number);
                    } else {
                        number = preferences.getString("countryCode") + number;
                        preferences.putString("callingNumber", number);
                    }
                }

            }


            // Any state other than the three below leaves CALL_STATE_IDLE, so it is handled as
            // idle.
            int callState = TelephonyManager.CALL_STATE_IDLE;
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                callState = TelephonyManager.CALL_STATE_IDLE;

            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                callState = TelephonyManager.CALL_STATE_OFFHOOK;

            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                callState = TelephonyManager.CALL_STATE_RINGING;
            }

            onCallStateChanged(context, callState, number);
        }

    }

    //Derived classes should override these to respond to specific events of interest
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {
    }

    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
        if (Utils.isNetworkAvailable(this.context)) {

            JSONObject postdata = new JSONObject();
            try {
                // Reads the stored "callingNumber", not the number parameter. A JSONException is
                // only logged and the request still goes out.
                postdata.put("callingNumber", preferences.getString("callingNumber"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // execute() blocks until the reply arrives, so the request runs on its own thread
            // rather than the thread running onReceive. Any status other than 200 is ignored, and
            // nothing is retried.
            Thread t = new Thread(() -> {
                try {
                    RequestBody body = RequestBody.create(Utils.mediaType(), postdata.toString());
                    try {

                        SOService apiService = ApiClient.getClient().create(SOService.class);
                        if (apiService.callAnsweredRequest(body).execute().code() == 200) {
                            Log.d("ContentValues", "onIncomingCallReceived: SILENT PUSH SENT");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            t.start();
        }


    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        // The incoming-ended, outgoing-ended and missed hooks all send this same "endCall" intent
        // with the same extra, so a listener cannot tell them apart from the intent.
        Intent i = new Intent("endCall");
        i.putExtra("slientPush", true);
        this.context.sendBroadcast(i);
    }

    protected void onOutgoingCallStarted(Context context, String number, Date start) {

        // READ_PHONE_STATE and READ_CALL_LOG must both be granted, the network must be up, and
        // "is_verified" must be true. If any check fails, no screen is opened.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {

            if (Utils.isNetworkAvailable(context) && preferences.getBoolean("is_verified")) {
                Intent i = new Intent(context, IncomingCallActivity.class);
                // Copies every extra from the triggering broadcast and adds the raw state string,
                // for example "OFFHOOK".
                i.putExtras(intent);
                i.putExtra("state", state);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Handler() binds to the looper of the thread running onReceive, and the activity
                // starts 900 ms later, after onReceive has returned.
                new Handler().postDelayed(() -> context.startActivity(i), 900);
            }
        }


    }

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Intent i = new Intent("endCall");
        i.putExtra("slientPush", true);
        this.context.sendBroadcast(i);
    }

    protected void onMissedCall(Context ctx, String number, Date start) {
        Intent i = new Intent("endCall");
        i.putExtra("slientPush", true);
        this.context.sendBroadcast(i);
    }


    //Deals with actual events
    private void onCallStateChanged(Context context, int state, String number) {
        // Repeated broadcasts with the same state are dropped. Example traces:
        // IDLE→RINGING→OFFHOOK→IDLE fires received, then answered, then incoming ended.
        // IDLE→OFFHOOK→IDLE fires outgoing started, then outgoing ended. IDLE→RINGING→IDLE fires
        // received, then missed.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Ringing->offhook is a pickup of an incoming call, anything else is an outgoing call
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, number, callStartTime);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, number, callStartTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(context, number, callStartTime);
                } else if (isIncoming) {
                    // isIncoming was set at OFFHOOK (true after RINGING, false otherwise), so it
                    // picks the end hook. callStartTime here is the OFFHOOK time.
                    onIncomingCallEnded(context, number, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, number, callStartTime, new Date());
                }
                break;
        }
        // Saved last so that the switch compares against the previous state rather than the new
        // one.
        lastState = state;
    }

}

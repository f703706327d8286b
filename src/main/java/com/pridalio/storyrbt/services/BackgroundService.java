/*
 * Runs a started, foreground service that listens to phone call state through TelephonyManager,
 * from onStartCommand until onDestroy. Each callback first saves the incoming number in
 * preferences under "callingNumber", prefixing the stored "countryCode" when the number is not in
 * global form. It then classifies the change against the static lastState: ringing to idle is a
 * miss, ringing to off-hook is an answered call, and any other off-hook is an outgoing call. An
 * answered call posts the saved number to the server on a worker thread, and other returns to idle
 * broadcast "endCall". Destruction sends a "restartservice" broadcast to Restarter.
 */
package com.pridalio.storyrbt.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.ui.activities.IncomingCallActivity;

import java.io.IOException;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends Service {

    /**
     * Previous call state, static so it is shared by all service instances in the process. It
     * starts at 0, which equals CALL_STATE_IDLE, and is updated after every callback, so each
     * branch compares against the state before this one.
     */
    private static int lastState;
    private TelephonyManager mTelephonyManager;
    private AppPreferences preferences;
    /**
     * Points to the running service from onCreate until onDestroy, and is null otherwise.
     */
    static BackgroundService instance;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only when started, as
        // BootBroadcastReceiver does.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Acquiring lock to avoid sleep mode while background service is running
        Utils.acquireLock(this);
        // The test is strictly greater than O, so API 26 itself takes the else branch with an
        // empty Notification, and only API 27 and up get the channel-based notification.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
            startMyOwnForeground();
        else
            startForeground(1, new Notification());

        instance = this;
        // Created here because the listener reads it, and the listener is registered later, in
        // onStartCommand, which runs after onCreate.
        preferences = new AppPreferences(this);

    }

    private final PhoneStateListener mPhoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A null or empty number leaves the saved "callingNumber" as it was, so later handlers
            // that read preferences still see the number from an earlier callback of the same
            // call.
            if (incomingNumber != null && !incomingNumber.isEmpty()) {
                if (PhoneNumberUtils.isGlobalPhoneNumber(incomingNumber)) {
                    preferences.putString("callingNumber", incomingNumber);
                } else {
                    // Example: a saved country code of "+91" and an incoming "9876543210" store
                    // "+919876543210"; the prefixed value also replaces incomingNumber for the
                    // handlers below.
                    incomingNumber = preferences.getString("countryCode") + incomingNumber;
                    preferences.putString("callingNumber", incomingNumber);
                }
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        //Ring but no pickup- a miss
                        onMissedCall(incomingNumber);
                    } else {

                        // Every other return to idle, such as the end of an answered or outgoing
                        // call, broadcasts an implicit "endCall" intent carrying the "slientPush"
                        // extra to any receiver of that action.
                        Intent intent = new Intent("endCall");
                        intent.putExtra("slientPush", true);
                        sendBroadcast(intent);
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Transition of ringing->offhook is the pickup of an incoming call
                    if (lastState != TelephonyManager.CALL_STATE_RINGING)
                        onOutgoingCallStarted(incomingNumber);
                    else {
                        onIncomingCallAnswered(incomingNumber);
                    }

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    onIncomingCallReceived(incomingNumber);
                    break;
            }
            // Saved only after the switch so the checks above see the previous state; for example,
            // RINGING then IDLE reaches onMissedCall, while IDLE then IDLE broadcasts endCall.
            lastState = state;
        }
    };

    protected void onIncomingCallReceived(String number) {

    }

    protected void onOutgoingCallStarted(String number) {
        // The activity intent is built only when both phone-state and call-log permissions are
        // granted, a network is available and the "is_verified" preference is true.
        if ((ContextCompat.checkSelfPermission(BackgroundService.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(BackgroundService.this,
                Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) && Utils.isNetworkAvailable(BackgroundService.this) && preferences.getBoolean("is_verified")) {
            Intent i = new Intent(BackgroundService.this, IncomingCallActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
    }

    /**
     * The request body uses the number the listener saved in preferences just before dispatch, not
     * the number argument. The request runs on a new thread because execute() performs it
     * synchronously, which would otherwise block the listener's thread.
     */
    protected void onIncomingCallAnswered(String number) {
        if (Utils.isNetworkAvailable(BackgroundService.this)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("callingNumber", preferences.getString("callingNumber"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        final RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
                        SOService apiService =
                                ApiClient.getClient().create(SOService.class);

                        try {
                            apiService.callAnsweredRequest(body).execute().code();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        // Catches failures from building the body or the client, which lie outside
                        // the inner IOException handler.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void onMissedCall(String incomingNumber) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        //A PhoneStateListener that listen to call state changes.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registered on every start request rather than in onCreate; onDestroy unregisters it with
        // LISTEN_NONE.
        mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        //START_STICKY - if the process is killed, the service is restarted
        return START_STICKY;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        // The channel uses IMPORTANCE_NONE and the notification uses PRIORITY_MIN, so the required
        // foreground notification stays as quiet as the platform allows.
        String NOTIFICATION_CHANNEL_ID = "example.permanence";
        String channelName = "Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_in_bg))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // startForeground needs a non-zero id; this path uses 2 and the older path uses 1.
        startForeground(2, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        instance = null;
        Utils.releaseLock();
        //Stop listening for phone state changes.
        if (mTelephonyManager != null) {
            // Null when the service is destroyed before any start command has registered the
            // listener.
            mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }

        // Sent on every destruction, including a deliberate stop, as an explicit broadcast to
        // Restarter with the action "restartservice".
        Intent restartService = new Intent();
        restartService.setAction("restartservice");
        restartService.setClass(this, Restarter.class);
        sendBroadcast(restartService);
    }
}

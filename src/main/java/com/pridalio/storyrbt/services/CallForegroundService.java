/*
 * Shows a call banner as a system overlay window and plays the default ringtone for calls that are
 * ringing, connecting or dialing, driven by the OngoingCall.state stream subscribed to in
 * onStartCommand. Each emitted state goes through displayBanner, which adds or removes the shared
 * overlay view and starts or stops the ringtone. 100 ms later, for those same three states, the
 * service opens CallActivity with the number and takes the overlay down. A screen receiver
 * registered in onCreate repeats that hand-off when the user unlocks the device. onDestroy undoes
 * the subscription, ringtone, overlay and receiver, while createNotification builds a call
 * notification whose answer and hang-up buttons broadcast to NotificationActionReceiver.
 */
package com.pridalio.storyrbt.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telecom.Call;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.pojo.LocalContact;
import com.pridalio.storyrbt.ui.activities.CallActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.disposables.CompositeDisposable;

public class CallForegroundService extends Service {

    /**
     * Used as the actions of the answer and hang-up broadcast intents built in createNotification.
     */
    public static final String ACTION_ANSWER = "ANSWER";
    public static final String ACTION_HANGUP = "HANGUP";
    private static final String CHANNEL_ID = "notification";
    /**
     * Non-zero id passed to startForeground in createNotification.
     */
    private static final int NOTIFICATION_ID = 42068;
    /**
     * Static copy of the number from the latest start command, readable without a service
     * instance.
     */
    public static String phoneNumber;
    /**
     * Overlay view shared across instances; it is inflated once and reused. A non-null window
     * token means the view is attached to the window manager, and every add and remove checks this
     * first.
     */
    public static View callBanner;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams params;
    private CircularProgressBar circularProgressBar;
    private ConstraintLayout banner;

    private TextView tvName, tvCallType;
    private CircleImageView ivPhoto;
    private PowerManager.WakeLock wakelock;
    private Button btnAnswer, btnDecline;
    private ImageView ivHangup;
    private LinearLayout lytBanner, lytCallButtons;
    private CompositeDisposable disposables;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private String number;
    private int statusTextRes;
    /**
     * Last state emitted by OngoingCall.state; the screen receiver reads it when the device is
     * unlocked.
     */
    private int currentState;
    private LocalContact contact;
    private Ringtone ringtone;
    private ScreenOnOffReceiver mScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service works only through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per service instance and unregistered in onDestroy.
        registerScreenStatusReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A START_STICKY restart can deliver a null intent. The service then asks to stop, and
        // contact and number keep their earlier values.
        if (intent != null) {
            // The caller extra replaces contact only when present, so a start without it keeps the
            // previous contact.
            if (intent.getSerializableExtra("caller") != null) {
                contact = (LocalContact) intent.getSerializableExtra("caller");
            }
            number = intent.getStringExtra("number");
            phoneNumber = number;
        } else {
            stopSelf();
        }
        // Clearing first stops repeated start commands from stacking several subscribers, each of
        // which would add the banner and launch the activity.
        if (disposables != null)
            disposables.clear();
        disposables = new CompositeDisposable();
        disposables.add(OngoingCall.state.subscribe(integer -> {
            currentState = integer;
            displayBanner(integer);
            // The runnable checks the emitted integer, not currentState. A RINGING emission
            // therefore still opens CallActivity 100 ms later, even if a newer state has arrived
            // in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (integer == Call.STATE_RINGING
                            || integer == Call.STATE_CONNECTING || integer == Call.STATE_DIALING) {
                        Intent aIntent = new Intent(CallForegroundService.this, CallActivity.class);
                        aIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        aIntent.putExtra("number", number);
                        startActivity(aIntent);
                        // Removing a detached view throws IllegalArgumentException, hence the
                        // window token check.
                        if (callBanner.getWindowToken() != null) {

                            mWindowManager.removeViewImmediate(callBanner);
                        }
                    }
                }
            }, 100);

        }));

        // The system recreates the service after its process is killed, which is the null-intent
        // case handled above.
        return START_STICKY;
    }

    /**
     * Adds or removes the overlay for one state and keeps the ringtone in step with it. Layout
     * params are rebuilt on every call, and mWindowManager is assigned here, so this must run
     * before any code that removes the banner.
     */
    private void displayBanner(int state) {

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // API 26 and up require TYPE_APPLICATION_OVERLAY for such windows, and the extra flags
        // there keep the screen on and show the banner over the lock screen. Older versions use
        // TYPE_PHONE without those flags. FLAG_NOT_FOCUSABLE leaves key focus with whatever is
        // beneath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

        }

        if (callBanner == null) {
            // Inflated with a null parent because it is attached directly to the window manager.
            callBanner = LayoutInflater.from(getApplicationContext()).inflate(R.layout.incoming_call_banner, null);
            callBanner.setBackground(null);
        }
        // Trace: RINGING with the banner detached and no CallActivity adds the banner and plays
        // the ringtone. A following ACTIVE finds the banner attached, falls to the else branch,
        // removes it and stops the ringtone. While CallActivity exists, the banner is only ever
        // removed here, never added.
        if (callBanner.getWindowToken() == null && CallActivity.callActivity == null) {
            if (state == Call.STATE_RINGING || state == Call.STATE_CONNECTING || state == Call.STATE_DIALING) {
                mWindowManager.addView(callBanner, params);
                if (state == Call.STATE_RINGING) {
                    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
                    if (ringtone != null) // none when the ringtone is set to silent
                        ringtone.play();
                }
            } else {
                // With the banner detached and a non-calling state, only the ringtone needs
                // silencing.
                if (ringtone != null)
                    ringtone.stop();
            }
        } else {
            if (callBanner.getWindowToken() != null) {
                mWindowManager.removeView(callBanner);
                if (ringtone != null)
                    ringtone.stop();
            }
        }

        circularProgressBar = callBanner.findViewById(R.id.circular_progresss_bar);
        banner = callBanner.findViewById(R.id.banner);
        tvName = callBanner.findViewById(R.id.tv_name);

        // RINGING, CONNECTING and DIALING need nothing more here. DISCONNECTED takes down the
        // banner and ringtone and stops the service. Any other state, such as ACTIVE or HOLDING,
        // does the same but keeps the service running.
        switch (state) {
            case Call.STATE_RINGING:
                break;
            case Call.STATE_CONNECTING:

                break;
            case Call.STATE_DIALING:

                break;
            case Call.STATE_DISCONNECTED:
                // The block above may already have detached the banner with removeView, so the
                // token is checked again.
                if (callBanner.getWindowToken() != null) {
                    mWindowManager.removeViewImmediate(callBanner);
                }
                if (ringtone != null)
                    ringtone.stop();
                stopSelf();
                break;
            default:
                if (callBanner.getWindowToken() != null) {
                    mWindowManager.removeViewImmediate(callBanner);
                }
                if (ringtone != null)
                    ringtone.stop();

                break;
        }


    }

    /**
     * Sound is set to null so the channel stays silent; the ringtone is played separately through
     * Ringtone in displayBanner. On API 26 and up, the channel must exist before a notification on
     * CHANNEL_ID is posted.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setSound(null, null);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            mNotificationManager = getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Picks the status text for the state, then, on API 26 and up only, builds the call
     * notification and moves the service to the foreground with it. The second switch reassigns
     * the same status strings as the first, except in its default branch, which keeps the active
     * text set by the first pass.
     */
    private void createNotification(int state) {

        switch (state) {

            case Call.STATE_ACTIVE:
                statusTextRes = R.string.status_call_active;
                break;
            case Call.STATE_CONNECTING:
                statusTextRes = R.string.status_call_ringing;
                break;
            case Call.STATE_DIALING:
                statusTextRes = R.string.status_call_dialing;
                break;
            case Call.STATE_DISCONNECTED:
                statusTextRes = R.string.status_call_disconnected;
                break;
            case Call.STATE_HOLDING:
                statusTextRes = R.string.status_call_holding;
                break;
            case Call.STATE_RINGING:
                statusTextRes = R.string.status_call_incoming;
                break;
            default:
                statusTextRes = R.string.status_call_active;

                break;
        }
        String mStateText = getResources().getString(statusTextRes);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String callerName;
            // The title falls back from the contact's full name to its phone number, and to an
            // empty string when neither is set or there is no contact.
            if (contact != null) {
                if (contact.getFullName() != null && !contact.getFullName().isEmpty()) {
                    callerName = contact.getFullName();
                } else if (contact.getPhoneNumber() != null) {
                    callerName = contact.getPhoneNumber();
                } else {
                    callerName = "";
                }
            } else {
                callerName = "";
            }
            Intent notifyIntent = new Intent(this, CallActivity.class);

            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // Tapping the notification, or its full-screen intent, opens CallActivity.
            PendingIntent activityIntent = PendingIntent.getActivity(
                    this, 0, notifyIntent, 0);

            Intent answerActionIntent = new Intent(this, NotificationActionReceiver.class);

            answerActionIntent.setAction(ACTION_ANSWER);
            answerActionIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
            // Request codes 0 and 1 and distinct actions keep the answer and hang-up
            // PendingIntents apart. FLAG_CANCEL_CURRENT replaces any earlier match, so each build
            // gets a fresh PendingIntent.
            PendingIntent answerActionPendingIntent = PendingIntent.getBroadcast(this, 0,
                    answerActionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent hangupActionIntent = new Intent(this, NotificationActionReceiver.class);

            hangupActionIntent.setAction(ACTION_HANGUP);
            hangupActionIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
            PendingIntent hangupActionPendingIntent = PendingIntent.getBroadcast(this, 1,
                    hangupActionIntent, PendingIntent.FLAG_CANCEL_CURRENT);


            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(callerName)
                    .setContentText(mStateText)
                    .setColor(ContextCompat.getColor(CallForegroundService.this, R.color.mainAppColor))
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setFullScreenIntent(activityIntent, true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Every branch adds exactly two actions, padding with empty ones, because the compact
            // view below shows action indices 0 and 1. Only RINGING offers answer; ACTIVE, DIALING
            // and RINGING offer hang-up.
            switch (state) {

                case Call.STATE_ACTIVE:
                    statusTextRes = R.string.status_call_active;
                    // The chronometer shows elapsed time only in the active state.
                    mBuilder.setUsesChronometer(true);
                    mBuilder.addAction(0, null, null);
                    mBuilder.addAction(R.drawable.ic_call_end_24dp_white,
                            getString(R.string.action_hangup),
                            hangupActionPendingIntent);
                    break;
                case Call.STATE_CONNECTING:
                    statusTextRes = R.string.status_call_ringing;
                    mBuilder.addAction(0, null, null);
                    mBuilder.addAction(0, null, null);
                    break;
                case Call.STATE_DIALING:
                    statusTextRes = R.string.status_call_dialing;
                    mBuilder.addAction(0, null, null);
                    mBuilder.addAction(R.drawable.ic_call_end_24dp_white,
                            getString(R.string.action_hangup),
                            hangupActionPendingIntent);
                    break;
                case Call.STATE_DISCONNECTED:
                    statusTextRes = R.string.status_call_disconnected;
                    mBuilder.addAction(0, null, null);
                    mBuilder.addAction(0, null, null);
                    break;
                case Call.STATE_HOLDING:
                    statusTextRes = R.string.status_call_holding;
                    mBuilder.addAction(0, null, null);
                    mBuilder.addAction(0, null, null);
                    break;
                case Call.STATE_RINGING:
                    statusTextRes = R.string.status_call_incoming;
                    mBuilder.addAction(R.drawable.ic_call_24dp_white,
                            getString(R.string.action_answer),
                            answerActionPendingIntent);
                    mBuilder.addAction(R.drawable.ic_call_end_24dp_white,
                            getString(R.string.action_hangup),
                            hangupActionPendingIntent);
                    break;
                default:
                    mBuilder.addAction(0, null, null);
                    mBuilder.addAction(0, null, null);
                    break;
            }
            mStateText = getResources().getString(statusTextRes);
            mBuilder.setContentText(mStateText);

            mBuilder.setStyle(new MediaStyle()
                    .setShowActionsInCompactView(0, 1));

            // Posts the notification under NOTIFICATION_ID and moves the service to the
            // foreground.
            startForeground(NOTIFICATION_ID, mBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further state emissions from reaching displayBanner.
        disposables.clear();
        if (ringtone != null)
            ringtone.stop();
        // The catch covers the case where the window manager no longer holds the view despite the
        // token check.
        try {
            if (callBanner != null && callBanner.getWindowToken() != null) {
                mWindowManager.removeView(callBanner);
            }
        } catch (IllegalArgumentException e) {

            e.printStackTrace();
        }
        unregisterScreenStatusReceiver();
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, so the receiver is
     * registered in code.
     */
    private void registerScreenStatusReceiver() {
        mScreenReceiver = new CallForegroundService.ScreenOnOffReceiver();
        IntentFilter screenStatusIntentFilter = new IntentFilter();

        screenStatusIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStatusIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStatusIntentFilter.addAction(Intent.ACTION_USER_PRESENT);

        registerReceiver(mScreenReceiver, screenStatusIntentFilter);
    }

    private void unregisterScreenStatusReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            if (mScreenReceiver != null)
                unregisterReceiver(mScreenReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * A non-static inner class, so it can read the service's currentState, number and banner
     * fields.
     */
    private class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // After unlock, the banner is refreshed for the last state, which also assigns
            // mWindowManager; 100 ms later CallActivity is opened with "fromLockScreen" set.
            // Unlike onStartCommand, the delayed check reads currentState when it runs.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // unlocked

                displayBanner(currentState);
                new Handler().postDelayed(() -> {
                    if (currentState == Call.STATE_RINGING
                            || currentState == Call.STATE_CONNECTING
                            || currentState == Call.STATE_DIALING) {
                        Intent aIntent = new Intent(CallForegroundService.this, CallActivity.class);
                        aIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        aIntent.putExtra("number", number);
                        aIntent.putExtra("fromLockScreen", true);
                        startActivity(aIntent);
                        if (callBanner.getWindowToken() != null) {

                            mWindowManager.removeViewImmediate(callBanner);
                        }

                    }
                }, 100);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // locked
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // screen is on but not unlocked (if there's a lock screen)...
            }


        }

    }

}

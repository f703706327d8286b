/*
 * Runs the full-screen call screen for one telecom call and reacts to each state the shared
 * OngoingCall.state stream emits. onCreate wakes and unlocks the screen, takes a proximity wake
 * lock, reads the number, binds views and the view model, and resolves a contact. onStart
 * subscribes to the state stream: every state redraws the layouts, refreshes the notification and
 * wake lock, and the first disconnected state tears the screen down a second later. On dialing,
 * stories stored for the dialed number are played in an ExoPlayer playlist, and a server request
 * may replace them. State is shared through the static callActivity, CallService.inCallService and
 * fields such as storyID, videoPathDurationMap and showStory.
 */
package com.pridalio.storyrbt.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.bosphere.filelogger.FL;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.DialpadKeyButton;
import com.pridalio.storyrbt.common.DigitsEditText;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.Stopwatch;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.common.VideoPlayerUtils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.pojo.AssignedSubcriber;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.LocalContact;
import com.pridalio.storyrbt.pojo.Registered;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.StoryVideo;
import com.pridalio.storyrbt.services.CallForegroundService;
import com.pridalio.storyrbt.services.CallService;
import com.pridalio.storyrbt.services.NotificationActionReceiver;
import com.pridalio.storyrbt.services.OngoingCall;
import com.pridalio.storyrbt.viewmodels.IncomingCallViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Activity shown over the lock screen for dialing, ringing and active calls. Its static start
 * method launches it from a Call, and the static callActivity field exposes the live instance.
 */
public class CallActivity extends BaseActivity {

    /**
     * Proximity wake lock built in onCreate with the level read there. It is taken and dropped
     * only through acquireWakeLock and releaseWakeLock, which both check isHeld first.
     */
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    private AudioManager audioManager;
    /**
     * Comes from the "fromLockScreen" extra. Only together with the Utils.isXiaomi check does it
     * make a ringing state play the default ringtone here.
     */
    private boolean fromLockScreen = false;
    /**
     * Mirrors the current audio route: true after routeAudioToSpeaker or a speaker toggle to on,
     * false after routeAudioToEarpiece. The speaker button flips it, so it must match what the
     * user last saw.
     */
    private boolean isSpeakerOn = false;
    /**
     * Local copy of the mute toggle. disableMute clears it whenever the call is dialing or
     * ringing, so the next tap after that always requests mute on.
     */
    private boolean isMuteOn = false;
    /**
     * Dialed or incoming number without the "tel:" scheme, or null when the intent carried none.
     * Every display path swaps null for the private-number label.
     */
    private String number;
    /**
     * Set exactly once by retrieveContactInformation, whose every branch assigns it. The populate
     * methods therefore read its name and photo fields without a null check.
     */
    private LocalContact contact;
    /**
     * Story last passed to populatePopupHeader. showStoryLayout reads its copied flag to dim and
     * disable the copy button.
     */
    private AssignedStory currentStory;
    private PlayerView playerView;
    private ConstraintLayout lytCall;
    private ConstraintLayout lytCallActivity;
    private ConstraintLayout lytIncomingCall;
    private ConstraintLayout lytCallInteraction;
    private CircleImageView civOutgoingProfilePicture;
    private CircleImageView civIncomingProfilePicture;
    private TextView tvCalledName;
    private TextView tvNumber;
    private TextView tvCallStatus;
    private TextView tvIncomingCallStatus;
    private TextView tvCallTime;
    private TextView tvVideoDurationCounter;
    private TextView tvCurrentVideoPosition;
    private RoundCornerProgressBar cpbVideoProgress;
    private LinearLayout lytCopyStory;
    private TableLayout tlDialpad;
    private LinearLayout lytActions;
    private LinearLayout lytSpeaker;
    private LinearLayout lytKeypad;
    private LinearLayout lytMute;
    private TextView tvIncomingCallingName;
    private TextView tvIncomingCallTime;
    private CircleImageView hangup;
    private CircleImageView hangupIncoming;
    private CircleImageView answer;
    private ImageView ivToggleSpeaker;
    private ImageView ivKeypad;
    private TextView tvKeypad;
    private TextView tvSkipVideo;
    private LinearLayout lytLoadingStory;
    private SimpleExoPlayer simpleExoPlayer;
    private DataSource.Factory mediaDataSourceFactory;
    private ConcatenatingMediaSource concatenatingMediaSource;
    /**
     * Video link to duration, in insertion order, which becomes playlist order in
     * initializePlayer. getLocalStory creates it, and the server-response observer clears and
     * refills the same instance. Only its keys and size are read here.
     */
    private Map<String, Long> videoPathDurationMap;
    /**
     * Story ID sent with the video CDR and copy requests. It stays null when no stored or server
     * story matched the number.
     */
    private String storyID;
    private OngoingCall ongoingCall;
    /**
     * Holds the two state-stream subscriptions made in onStart. onStop clears them, so UI updates
     * run only while the activity is started.
     */
    private CompositeDisposable disposables;
    private TextView tvStoryCopied;

    private TextView tvSpeaker;
    private ImageView ivCopyStory;
    private TextView tvCopyStory;
    /**
     * Channel ID shared by createNotificationChannel and createNotification. NOTIFICATION_ID below
     * lets updateUi and cancelNotification address the same notification.
     */
    private static final String CHANNEL_ID = "notification";
    private static final int NOTIFICATION_ID = 42069;

    /**
     * Null until the first createNotification on API 26 and above. updateUi catches the
     * NullPointerException this causes before then.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Assigned only in createNotificationChannel on API 26 and above, and used by updateUi to
     * re-post the notification.
     */
    private NotificationManager mNotificationManager;
    private int color;
    /**
     * Highlight color applied to the speaker, mute, keypad and copy controls while they are
     * active. White marks the inactive look.
     */
    private int ucellColor;

    private ImageView ivMute;
    private ImageView ivDeleteNumber;
    private TextView tvMute;
    /**
     * Label of the most recent call state, set by updateUi before createNotification reads it for
     * the notification text.
     */
    private String mStateText;
    /**
     * Last stored story matched by getLocalStory. After a successful copy request its row is
     * marked copied in the database.
     */
    private AssignedStory retrievedLocalStory;
    private IncomingCallViewModel incomingCallViewModel;
    /**
     * Set at the start of getLocalStory, so repeated dialing states load stored stories and send
     * the server requests only once per activity.
     */
    private boolean storyRetrieved = false;
    /**
     * Cleared when the user taps skip. Later local or server story results then no longer show the
     * story layout or start a player.
     */
    private boolean showStory = true;

    /**
     * Assigned only on the ringing path for lock-screen launches, and stopped on leaving ringing,
     * in onStop and in onDestroy.
     */
    private Ringtone ringtone;
    private AppPreferences preferences;

    /**
     * Live instance for other classes. Set in onCreate, cleared in onDestroy, so readers must
     * expect null.
     */
    public static CallActivity callActivity;

    /**
     * Actions set on the broadcasts that the notification's hangup and answer buttons send to
     * NotificationActionReceiver.
     */
    public static final String ACTION_HANGUP = "HANGUP";
    public static final String ACTION_ANSWER = "ANSWER";
    /**
     * Bound by ButterKnife to the same dialpad table that init also stores in tlDialpad.
     */
    @BindView(R.id.tl_dialpad)
    TableLayout mNumbersTable;

    private DigitsEditText etDigits;

    /**
     * Listens for the "endCall" broadcast. Registered in initSilentPushReceiver and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver receiver;
    /**
     * False until the first active state. That first active state routes audio to the earpiece,
     * and later active states, for example after holding, leave the chosen route alone.
     */
    private boolean isCallInProgress = false;
    private WindowManager mWindowManager;

    /**
     * Set from the registration check on a worker thread. The disconnect handler in onStart reads
     * it to decide whether to open the invite screen.
     */
    private boolean displayInviteUserPopup;

    /**
     * Message codes for CallTimeHandler. REFRESH_RATE is the delay in milliseconds between
     * TIME_UPDATE messages, so the call time redraws about ten times a second.
     */
    private static final int TIME_STOP = 0;
    private static final int TIME_START = 1;
    private static final int TIME_UPDATE = 2;
    private static final int REFRESH_RATE = 100;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife binding and before init looks views up.
        setContentView(R.layout.activity_call);
        ButterKnife.bind(this);
        // Puts audio into in-call mode first. onDestroy restores normal mode through
        // resetAudioMode.
        setInitialAudioMode();
        // A non-null window token means the service's call banner is still attached as an overlay.
        // It is removed so it does not sit above this screen.
        if (CallForegroundService.callBanner != null && CallForegroundService.callBanner.getWindowToken() != null) {
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            mWindowManager.removeView(CallForegroundService.callBanner);
        }
        FL.d("CallActivity onCreate");
        callActivity = this;
        ongoingCall = new OngoingCall();
        disposables = new CompositeDisposable();

        // API 27 and above have activity methods for showing over the lock screen and turning the
        // screen on. Older releases need the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // Asks the system to dismiss the keyguard on API 26 and above, and falls back to the
        // dismiss-keyguard window flag on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        // Proximity wake lock level, read by reflection with a fallback value
        int field = 0x00000020;
        try {
            field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (NoSuchFieldException | NullPointerException | IllegalAccessException e) {
            e.printStackTrace();
        }

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is tagged with the activity's class name and taken at once, so the screen turns
        // off when held near the face from the start of the call.
        wakeLock = powerManager.newWakeLock(field, getLocalClassName());
        acquireWakeLock();

        try {
            // ACTION_CALL intents carry the number as the data URI, for example "tel:123", kept without "tel:".
            // Other launches, including start(), pass it in the "number" extra. Either way it may
            // end up null.
            if (Intent.ACTION_CALL.equals(getIntent().getAction()) && getIntent().getData() != null)
                number = "tel".equals(getIntent().getData().getScheme()) ? getIntent().getData().getSchemeSpecificPart() : getIntent().getData().toString();
            else number = getIntent().getStringExtra("number");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Without the extra, fromLockScreen keeps its false default.
        if (getIntent().hasExtra("fromLockScreen"))
            fromLockScreen = getIntent().getBooleanExtra("fromLockScreen", false);

        // init must run first because it creates preferences, which saveVersionName and the
        // "is_showing" check use. The story views start hidden until a story is found.
        init();

        saveVersionName();
        retrieveContactInformation();
        setLayoutListeners();
        showStoryLayout(false);
        initSilentPushReceiver();
        requestStorageAccess();
        setupKeypad();

        // Marks the call screen as showing in preferences. Only the true value is ever written
        // here.
        if (!preferences.getBoolean("is_showing")) {
            preferences.putBoolean("is_showing", true);
        }
    }

    /**
     * Runs the blocking Retrofit call on a plain thread and posts the result to the UI thread.
     * Only a 200 response with data changes displayInviteUserPopup: an isRegistered of 0 means
     * invite. Any exception or other code leaves the flag false.
     */
    private void callUserIsRegisteredAPI() {
        if (Utils.isNetworkAvailable(this)) {
            new Thread(() -> {
                try {
                    SOService service = ApiClient.getClient().create(SOService.class);
                    Response<ResponseObject<Registered>> response = service.userIsRegisteredRequest(number).execute();

                    if (response.code() == 200) {
                        runOnUiThread(() -> {
                            if (response.body().getData() != null) {
                                displayInviteUserPopup = response.body().getData().getIsRegistered() == 0;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Send user to background
                moveTaskToBack(true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the app's version name under "versionName". If the package lookup fails, "?" is
     * stored.
     */
    private void saveVersionName() {
        String versionName = "?";
        try {
            String packageName = getPackageName();
            versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        preferences.putString("versionName", versionName);
    }

    /**
     * Maps each dialpad button to its key code: key_hex gives the pound key. An unknown view ID
     * returns without doing anything.
     */
    @OnClick({R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_star, R.id.key_hex})
    public void addChar(View view) {
        int c;
        switch (view.getId()) {
            case R.id.key_0:
                c = KeyEvent.KEYCODE_0;
                break;
            case R.id.key_1:
                c = KeyEvent.KEYCODE_1;
                break;
            case R.id.key_2:
                c = KeyEvent.KEYCODE_2;
                break;
            case R.id.key_3:
                c = KeyEvent.KEYCODE_3;
                break;
            case R.id.key_4:
                c = KeyEvent.KEYCODE_4;
                break;
            case R.id.key_5:
                c = KeyEvent.KEYCODE_5;
                break;
            case R.id.key_6:
                c = KeyEvent.KEYCODE_6;
                break;
            case R.id.key_7:
                c = KeyEvent.KEYCODE_7;
                break;
            case R.id.key_8:
                c = KeyEvent.KEYCODE_8;
                break;
            case R.id.key_9:
                c = KeyEvent.KEYCODE_9;
                break;
            case R.id.key_star:
                c = KeyEvent.KEYCODE_STAR;
                break;
            case R.id.key_hex:
                c = KeyEvent.KEYCODE_POUND;
                break;
            default:
                return;
        }
        keyPressed(c);
    }

    /**
     * Gives haptic feedback, plays a key tone on API 24 and above, and feeds a synthetic key-down
     * to etDigits so the field updates. The same event's Unicode character, for example '7' for
     * KEYCODE_7, is then passed to OngoingCall.keypad for the live call.
     */
    private void keyPressed(int keycode) {
        Utils.vibrate(this, 20);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Utils.playToneByKey(keycode, this);

        final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
        etDigits.onKeyDown(keycode, event);
        OngoingCall.keypad((char) event.getUnicodeChar());
    }

    /**
     * buttonIds and digitNames are parallel arrays of twelve entries, so the button at index i
     * gets the label at the same index: key_star gets "*" and key_hex gets "#".
     */
    private void setupKeypad() {

        int[] buttonIds = new int[]{R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
                R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_star, R.id.key_hex};

        String[] digitNames = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"};

        for (int i = 0; i < buttonIds.length; i++) {
            DialpadKeyButton tempKey = findViewById(buttonIds[i]);
            TextView tempNumber = tempKey.findViewById(R.id.dialpad_key_number);
            tempNumber.setText(digitNames[i]);
            tempNumber.setElegantTextHeight(false);
        }
    }

    private void setInitialAudioMode() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
    }

    /**
     * Does nothing below API 26. The channel is created with no sound, so call-state notifications
     * stay silent, and creating it again with the same ID on each state is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* Setting name */
            CharSequence name = getString(R.string.channel_name);

            /* set IMPORTANCE */
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            /* Creating and Registering NotificationChannel */
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setSound(null, null);
            mNotificationManager = getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds and posts the ongoing call notification on API 26 and above only. The title prefers
     * the contact's full name and falls back to its phone number, leaving it empty when neither is
     * set. Example: a contact with an empty name and number "5551234" shows "5551234".
     */
    private void createNotification(int state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String contactName = "";
            if (contact != null) {
                if (contact.getFullName() != null && !contact.getFullName().isEmpty()) {
                    contactName = contact.getFullName();
                } else if (contact.getPhoneNumber() != null) {
                    contactName = contact.getPhoneNumber();
                }
            }

            /* Creating an intent for notification */
            Intent intent = new Intent(this, CallActivity.class);
            // Tapping the notification body reopens this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

            Intent answerIntent = new Intent(this, NotificationActionReceiver.class);
            answerIntent.setAction(ACTION_ANSWER);
            answerIntent.putExtra(android.app.Notification.EXTRA_NOTIFICATION_ID, 0);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same identity, so
            // each rebuilt notification carries fresh answer and hangup broadcasts.
            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(this, 0, answerIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent hangupCallIntent = new Intent(this, NotificationActionReceiver.class);
            hangupCallIntent.setAction(ACTION_HANGUP);
            hangupCallIntent.putExtra(android.app.Notification.EXTRA_NOTIFICATION_ID, 0);

            PendingIntent hangupPendingIntent = PendingIntent.getBroadcast(this, 1, hangupCallIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            /* Custom view object, contains custom layout which is used in creation of notification */
            RemoteViews notifiesLayout = new RemoteViews(this.getPackageName(), R.layout.custom_call_notification);

            /* Settings properties of view elements in layout */
            notifiesLayout.setTextViewText(R.id.name, contactName);
            // updateUi runs before this method in the state subscriber, so mStateText already
            // holds the label for this state.
            notifiesLayout.setTextViewText(R.id.callType, mStateText);

            /* Setting different type of the layout for disconnected, ringing and other call states */
            if (state == Call.STATE_DISCONNECTED || state == Call.STATE_DISCONNECTING) {
                notifiesLayout.setViewVisibility(R.id.lyt_notification, View.GONE);
            } else if (state == Call.STATE_RINGING) {
                notifiesLayout.setViewVisibility(R.id.tv_answer, View.VISIBLE);
                notifiesLayout.setTextViewText(R.id.tv_hangup, getString(R.string.text_decline));
            } else {
                notifiesLayout.setViewVisibility(R.id.tv_answer, View.GONE);
                notifiesLayout.setTextViewText(R.id.tv_hangup, getString(R.string.text_hangup));
            }

            /* Setting Pending intent for Hangup and Answer Buttons */
            notifiesLayout.setOnClickPendingIntent(R.id.tv_hangup, hangupPendingIntent);
            notifiesLayout.setOnClickPendingIntent(R.id.tv_answer, answerPendingIntent);

            /* Creating notification and set properties to it */
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_call_24dp_white)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(contentIntent)
                    .setSound(null)
                    .setUsesChronometer(state == Call.STATE_ACTIVE)
                    .setOngoing(true)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(notifiesLayout);

            /* Finally showing notification */
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Public so other parts of the app can remove the call notification. The teardown paths here
     * call it as well.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The photo URI is always empty here, so the populate methods never download a contact photo.
     * For number "5551234" with no saved contact, this gives LocalContact("", "5551234", ""), and
     * the outgoing screen shows the number as the name.
     */
    private void retrieveContactInformation() {
        // A null number gives a private contact and a voicemail number the voicemail label; both
        // return early.
        if (number == null) {
            contact = new LocalContact(getString(R.string.private_number), "", "");
            return;
        } else if (number.contains("voicemail")) {
            contact = new LocalContact(getString(R.string.voice_mail), "", "");
            return;
        }

        String contactName = Utils.getContactName(this, number);
        if (contactName != null) {
            contact = new LocalContact(contactName, number, "");
        } else {
            contact = new LocalContact("", number, "");
        }
    }

    /**
     * getLockScreenWallpaper returns either a decoded Bitmap or a Drawable, so the result is
     * type-checked. A failed decode returns null, which takes the Drawable branch and clears the
     * background.
     */
    private void setBackgroundWallpaper() {
        Object wallpaper = getLockScreenWallpaper(this);
        if (wallpaper instanceof Bitmap) {
            BitmapDrawable background = new BitmapDrawable(getResources(), (Bitmap) wallpaper);
            lytCallActivity.setBackground(background);
        } else {
            lytCallActivity.setBackground((Drawable) wallpaper);
        }
        FL.d("CallActivity setBackgroundWallpaper");
    }

    /**
     * Asks through Dexter for both storage permissions only when read access is missing. The
     * wallpaper is applied once all permissions are granted; a denial or error leaves the
     * background unchanged.
     */
    private void requestStorageAccess() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(this)
                    .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                setBackgroundWallpaper();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    })
                    .withErrorListener(new PermissionRequestErrorListener() {
                        @Override
                        public void onError(DexterError error) {
                        }
                    })
                    .onSameThread()
                    .check();
        } else {
            setBackgroundWallpaper();
        }
    }

    /**
     * Called each time the story player starts playing. It highlights the speaker control and
     * routes audio to the speaker. It also drops the proximity wake lock so the screen stays on
     * for the video. Unlike the speaker button, it does not check CallService.inCallService for
     * null, so the in-call service must be bound.
     */
    private void routeAudioToSpeaker() {
        isSpeakerOn = true;
        tvSpeaker.setTextColor(ucellColor);
        ivToggleSpeaker.setImageDrawable(
                Utils.changeDrawableColor(
                        ContextCompat.getDrawable(this, R.drawable.ic_speaker_on), ucellColor
                )
        );
        audioManager.setSpeakerphoneOn(isSpeakerOn);
        CallService.inCallService.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
        releaseWakeLock();
    }

    /**
     * Counterpart of routeAudioToSpeaker, used on the first active state and on skip. It restores
     * the white speaker icon and retakes the proximity wake lock. It too needs
     * CallService.inCallService to be non-null.
     */
    private void routeAudioToEarpiece() {
        isSpeakerOn = false;
        tvSpeaker.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        ivToggleSpeaker.setImageDrawable(
                Utils.changeDrawableColor(
                        ContextCompat.getDrawable(this, R.drawable.ic_speaker_off), ContextCompat.getColor(this, android.R.color.white)
                )
        );
        audioManager.setSpeakerphoneOn(isSpeakerOn);
        CallService.inCallService.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
        acquireWakeLock();
    }

    /**
     * On API 24 and above it tries the lock-screen wallpaper file, then the system one. It decodes
     * whichever it gets and closes the descriptor before returning the bitmap. Older releases, or
     * no file at all, fall back to the wallpaper drawable.
     */
    @SuppressLint("NewApi")
    public Object getLockScreenWallpaper(Context context) {
        Bitmap bitmap = null;
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ParcelFileDescriptor fd = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_LOCK);
            if (fd == null) {
                fd = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
            }
            if (fd != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
                try {
                    fd.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }
        }
        return wallpaperManager.getDrawable();
    }

    /**
     * Visible shows the player, its counters, skip and the loading indicator. The loading
     * indicator stays until playback starts, and the copy button is dimmed and disabled if the
     * current story is already copied. Hidden also hides the copied notice but leaves
     * lytCallInteraction as it is; hideOverlay hides that.
     */
    private void showStoryLayout(boolean visible) {
        if (visible) {
            lytCopyStory.setVisibility(View.VISIBLE);
            if (currentStory != null && currentStory.getCopied() != null && currentStory.getCopied()) {
                lytCopyStory.setAlpha(0.5f);
                lytCopyStory.setEnabled(false);
            } else {
                lytCopyStory.setAlpha(1f);
                lytCopyStory.setEnabled(true);
            }
            lytCallInteraction.setVisibility(View.VISIBLE);
            tvCurrentVideoPosition.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.VISIBLE);
            tvVideoDurationCounter.setVisibility(View.VISIBLE);
            cpbVideoProgress.setVisibility(View.VISIBLE);
            tvSkipVideo.setVisibility(View.VISIBLE);
            lytLoadingStory.setVisibility(View.VISIBLE);
        } else {
            lytCopyStory.setVisibility(View.GONE);
            tvCurrentVideoPosition.setVisibility(View.GONE);
            playerView.setVisibility(View.GONE);
            tvVideoDurationCounter.setVisibility(View.GONE);
            cpbVideoProgress.setVisibility(View.GONE);
            tvSkipVideo.setVisibility(View.GONE);
            lytLoadingStory.setVisibility(View.GONE);
            tvStoryCopied.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.answer)
    public void onAnswerClicked() {
        ongoingCall.answer();
    }

    /**
     * Hangs up, hides the video overlay, drops the proximity lock and sends TIME_STOP so the call
     * timer stops and its text clears. The incoming-layout button below does the same.
     */
    @OnClick(R.id.hangup)
    public void onHangupClicked() {
        ongoingCall.hangup();
        hideOverlay();
        releaseWakeLock();
        if (mCallTimeHandler != null) {
            mCallTimeHandler.sendEmptyMessage(TIME_STOP);
        }
    }

    @OnClick(R.id.hangup_incoming)
    public void onIncomingHangupClicked() {
        ongoingCall.hangup();
        hideOverlay();
        releaseWakeLock();
        if (mCallTimeHandler != null) {
            mCallTimeHandler.sendEmptyMessage(TIME_STOP);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FL.d("CallActivity onStart");

        disposables.add(OngoingCall.state.subscribe(state -> {
            updateUi(state);
            acquireWakeLock();
            createNotificationChannel();
            createNotification(state);
        }));

        // delay runs on RxJava's computation scheduler by default, so the teardown is posted back
        // to the main looper. releasePlayer always returns true, so the block always runs, and the
        // invite screen is started before finishAffinity closes this task.
        disposables.add(OngoingCall.state
                .filter(it -> it == Call.STATE_DISCONNECTED)
                .delay(1, TimeUnit.SECONDS)
                .firstElement()
                .subscribe(it -> new Handler(getMainLooper()).post(() -> {
                    if (releasePlayer()) {
                        if (displayInviteUserPopup) goToInviteUserPopupActivity();
                        cancelNotification();
                        releaseWakeLock();
                        finishAffinity();
                        removeFromRecents();
                    }
                })));

    }

    /**
     * Redraws the screen for one telecom state and always returns null. States not listed keep the
     * "active" label. Example: STATE_HOLDING sets the holding label, hides the answer button and
     * hides hangup, since it is not in validStates.
     */
    private Consumer<? super Integer> updateUi(Integer state) {
        int videoCallingStatus = R.string.status_call_active;

        switch (state) {
            // Swaps the ringing layout for the call layout, routes to the earpiece only on the
            // first active state, and enables mute. The timer starts only while its elapsed
            // seconds read zero, so returning from hold does not restart it. Any story player is
            // stopped once the call is answered.
            case Call.STATE_ACTIVE:
                videoCallingStatus = R.string.status_call_active;
                if (lytIncomingCall.getVisibility() == View.VISIBLE) {
                    lytIncomingCall.setVisibility(View.GONE);
                    lytCall.setVisibility(View.VISIBLE);
                }
                if (!isCallInProgress) {
                    routeAudioToEarpiece();
                }
                populateOutgoingCall(R.string.status_call_active);
                enableMute();

                if (mCallTimer.getElapsedTimeSecs() == 0) {
                    mCallTimeHandler.sendEmptyMessage(TIME_START);
                }
                releasePlayer();
                showStoryLayout(false);
                isCallInProgress = true;
                break;

            case Call.STATE_HOLDING:
                videoCallingStatus = R.string.status_call_holding;
                break;

            case Call.STATE_RINGING:
                videoCallingStatus = R.string.status_call_incoming;
                lytCall.setVisibility(View.GONE);
                lytIncomingCall.setVisibility(View.VISIBLE);
                disableMute();
                populateIncomingCall(R.string.status_call_incoming);
                break;

            case Call.STATE_DISCONNECTED:
                videoCallingStatus = R.string.status_call_disconnected;
                cancelNotification();
                break;

            case Call.STATE_DIALING:
                videoCallingStatus = R.string.status_call_dialing;
                lytCall.setVisibility(View.VISIBLE);
                lytIncomingCall.setVisibility(View.GONE);
                disableMute();
                populateOutgoingCall(R.string.status_call_dialing);
                break;

            case Call.STATE_CONNECTING:
                videoCallingStatus = R.string.status_call_ringing;
                break;
        }

        // The try block re-posts the notification with the new text. Before the first
        // createNotification, mBuilder is null and the update is skipped.
        mStateText = getResources().getString(videoCallingStatus);
        try {
            mBuilder.setContentText(mStateText);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        } catch (NullPointerException ignored) {
        }

        // Stored stories and the server requests start only on dialing, only with a network and a
        // verified user, and only once because of storyRetrieved.
        if (state == Call.STATE_DIALING) {
            if (Utils.isNetworkAvailable(this) && preferences.getBoolean("is_verified") && !storyRetrieved) {
                getLocalStory();
                callVideoCDRAPI();
                callUserIsRegisteredAPI();
            }
        }

        // Outside ringing the answer button is hidden and any vendor ringtone stops. While ringing
        // after a lock-screen launch on devices that pass Utils.isXiaomi, the default ringtone is
        // played here. Failures there are only logged.
        if (state != Call.STATE_RINGING) {
            answer.setVisibility(View.GONE);
            if (Utils.isXiaomi() && ringtone != null) {
                ringtone.stop();
            }
        } else {
            if (Utils.isXiaomi() && fromLockScreen) {
                try {
                    Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                    ringtone.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            answer.setVisibility(View.VISIBLE);
        }

        List<Integer> validStates = CollectionsKt
                .listOf(Call.STATE_DIALING, Call.STATE_RINGING, Call.STATE_ACTIVE);

        if (validStates.contains(state)) {
            hangup.setVisibility(View.VISIBLE);
        } else {
            hangup.setVisibility(View.GONE);
        }
        return null;
    }

    /**
     * Mute is usable only once the call is active. disableMute dims it and resets the local toggle
     * during dialing and ringing.
     */
    private void enableMute() {
        lytMute.setEnabled(true);
        lytMute.setAlpha(1f);
    }

    private void disableMute() {
        lytMute.setEnabled(false);
        lytMute.setAlpha(0.5f);
        isMuteOn = false;
    }

    /**
     * With a contact name, the name goes on top and the number, or the private label, below.
     * Without one, the number takes the name line and the number view is hidden: a call to
     * "5551234" with no contact shows only "5551234".
     */
    private void populateOutgoingCall(int state) {
        tvCallStatus.setText(state);
        if (!contact.getFullName().isEmpty()) {
            tvCalledName.setText(contact.getFullName());
            tvNumber.setText(number == null ? getString(R.string.private_number) : number);
        } else {
            tvCalledName.setText(number == null ? getString(R.string.private_number) : number);
            tvNumber.setVisibility(View.GONE);
        }
        if (!contact.getPhotoUri().isEmpty()) {
            ImageUtils.downloadImage(this, contact.getPhotoUri(), civOutgoingProfilePicture, false);
        }
    }

    /**
     * Same name rule as the outgoing layout, but the incoming layout has no separate number line.
     */
    private void populateIncomingCall(int state) {
        tvIncomingCallStatus.setText(state);
        if (!contact.getFullName().isEmpty()) {
            tvIncomingCallingName.setText(contact.getFullName());
        } else {
            tvIncomingCallingName.setText(number == null ? getString(R.string.private_number) : number);
        }
        if (!contact.getPhotoUri().isEmpty())
            ImageUtils.downloadImage(this, contact.getPhotoUri(), civIncomingProfilePicture, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        disposables.clear();
        if (Utils.isXiaomi() && ringtone != null) {
            ringtone.stop();
        }
    }

    @OnClick(R.id.iv_delete_number)
    public void delNum(View view) {
        keyPressed(KeyEvent.KEYCODE_DEL);
    }

    @OnClick(R.id.et_digits)
    public void onDigitsClick(View v) {
        if (etDigits.isEmpty()) etDigits.setCursorVisible(true);
    }

    /**
     * A long press clears the whole digits field. Returning true consumes the long click so no
     * normal click follows.
     */
    @OnLongClick(R.id.iv_delete_number)
    public boolean delAllNum(View view) {
        etDigits.setText("");
        return true;
    }

    /**
     * A long press on 0 enters '+' through the same key path as the digits.
     */
    @OnLongClick(R.id.key_0)
    public boolean addPlus(View view) {
        keyPressed(KeyEvent.KEYCODE_PLUS);
        return true;
    }

    private void setLayoutListeners() {
        // The copy button becomes unclickable until the copy request settles. callCopyStoryAPI
        // makes it clickable again when the request fails.
        lytCopyStory.setOnClickListener(v -> {
            lytCopyStory.setClickable(false);
            tvCopyStory.setTextColor(ucellColor);
            ivCopyStory.setImageDrawable(
                    Utils.changeDrawableColor(
                            ContextCompat.getDrawable(this, R.drawable.ic_copy_story), ucellColor
                    )
            );
            callCopyStoryAPI();
        });

        // Each tap flips the local mute flag and icon. The call is muted through the in-call
        // service only when that service is bound.
        lytMute.setOnClickListener(v -> {
            isMuteOn = !isMuteOn;
            if (isMuteOn) {
                tvMute.setTextColor(ucellColor);
                ivMute.setImageDrawable(
                        Utils.changeDrawableColor(
                                ContextCompat.getDrawable(this, R.drawable.ic_mic_on), ucellColor
                        )
                );
            } else {
                tvMute.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                ivMute.setImageDrawable(
                        Utils.changeDrawableColor(
                                ContextCompat.getDrawable(this, R.drawable.ic_mute_off), ContextCompat.getColor(this, android.R.color.white)
                        )
                );
            }
            if (CallService.inCallService != null) {
                CallService.inCallService.setMuted(isMuteOn);
            }
        });

        // Toggles the dialpad, digits field and delete button together, and moves focus to the
        // digits field while they are shown.
        lytKeypad.setOnClickListener(v -> {
            if (tlDialpad.getVisibility() == View.GONE) {
                tlDialpad.setVisibility(View.VISIBLE);
                ivDeleteNumber.setVisibility(View.VISIBLE);
                etDigits.setVisibility(View.VISIBLE);
                etDigits.requestFocus();
                ivKeypad.setImageDrawable(
                        Utils.changeDrawableColor(
                                ContextCompat.getDrawable(this, R.drawable.ic_dialpad), ucellColor
                        )
                );
                tvKeypad.setTextColor(ucellColor);
                tvKeypad.setText(getString(R.string.hide));
            } else if (tlDialpad.getVisibility() == View.VISIBLE) {
                tlDialpad.setVisibility(View.GONE);
                etDigits.clearFocus();
                ivDeleteNumber.setVisibility(View.GONE);
                etDigits.setVisibility(View.GONE);
                ivKeypad.setImageDrawable(
                        Utils.changeDrawableColor(
                                ContextCompat.getDrawable(this, R.drawable.ic_dialpad), ContextCompat.getColor(this, android.R.color.white)
                        )
                );
                tvKeypad.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                tvKeypad.setText(getString(R.string.keypad));
            }
        });

        // Does nothing while the in-call service is unbound. Otherwise it flips isSpeakerOn and
        // applies the matching route both to AudioManager and to the in-call service. Unlike the
        // route helpers, it leaves the wake lock as it is.
        lytSpeaker.setOnClickListener(v -> {
            if (CallService.inCallService != null) {
                isSpeakerOn = !isSpeakerOn;
                int route = CallAudioState.ROUTE_EARPIECE;
                if (isSpeakerOn) {
                    route = CallAudioState.ROUTE_SPEAKER;
                    tvSpeaker.setTextColor(ucellColor);
                    ivToggleSpeaker.setImageDrawable(
                            Utils.changeDrawableColor(
                                    ContextCompat.getDrawable(this, R.drawable.ic_speaker_on), ucellColor
                            )
                    );
                } else {
                    tvSpeaker.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                    ivToggleSpeaker.setImageDrawable(
                            Utils.changeDrawableColor(
                                    ContextCompat.getDrawable(this, R.drawable.ic_speaker_off), ContextCompat.getColor(this, android.R.color.white)
                            )
                    );
                }
                audioManager.setSpeakerphoneOn(isSpeakerOn);
                CallService.inCallService.setAudioRoute(route);
            }
        });

        // Skipping clears showStory first, so a later server response cannot bring the story back.
        // It then stops the player and returns audio to the earpiece.
        tvSkipVideo.setOnClickListener(v -> {
            showStory = false;
            showStoryLayout(false);
            releasePlayer();
            routeAudioToEarpiece();
        });
    }

    /**
     * Opens the SMS composer unless some permission is permanently denied. Dexter errors are
     * ignored.
     */
    private void requestSmsAccess() {
        Dexter.withContext(this)
                .withPermissions(Manifest.permission.SEND_SMS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (!report.isAnyPermissionPermanentlyDenied()) {
                            sendInviteUserSMS();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                    }
                })
                .onSameThread()
                .check();
    }

    /**
     * Opens a message draft addressed to the number with a prefilled invite text. If no app
     * handles the intent, a toast is shown instead.
     */
    private void sendInviteUserSMS() {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("smsto", number, null));
        smsIntent.putExtra("sms_body", "Follow this link to install hello story: http://www.google.com");
        try {
            startActivity(smsIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "SMS failed, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports a story view for this call: calledNumber falls back to "" for a null number.
     * JSONObject.put with a null value removes the key, so storyId is left out when no story
     * matched. The response arrives through videoCDRLiveData.
     */
    private void callVideoCDRAPI() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("calledNumber", number != null ? number : "");
            jsonObject.put("storyId", storyID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
        incomingCallViewModel.videoCDR(body);
    }

    /**
     * Matches stored stories to the dialed number as caller ID does. For example, a stored
     * "+15551234" matches a dialed "5551234"; an empty or short number matches no other. If several
     * stories match, the last one wins for storyID and the header, but the videos of all matching
     * stories go into the same ordered map.
     */
    private void getLocalStory() {
        // Set first so a repeat dialing state cannot run this again, even if the lookup finds
        // nothing.
        storyRetrieved = true;
        videoPathDurationMap = new LinkedHashMap<>();
        AppDatabase db = AppDatabase.getInstance(this);
        List<AssignedStory> assignedStories = db.storyDao().getAllStories();
        for (AssignedStory assignedStory : assignedStories) {
            if (assignedStory.getAssignedSubcriber() != null && number != null
                    && PhoneNumberUtils.compare(assignedStory.getAssignedSubcriber().getPhoneNumber(), number)) {
                retrievedLocalStory = assignedStory;
                storyID = assignedStory.getStoryID();
                populatePopupHeader(assignedStory);
                for (StoryVideo storyVideo : assignedStory.getVideos()) {
                    if (storyVideo.getVideoLink() != null && storyVideo.getVideoDuration() != null) {
                        videoPathDurationMap.put(storyVideo.getVideoLink(), storyVideo.getVideoDuration().longValue());
                    }
                }
            }
        }
        // Playback starts only when some matched video had both a link and a duration, the network
        // is up and the user has not skipped. The server request is sent in every case and checks
        // its own conditions.
        if (videoPathDurationMap.size() > 0) {
            if (Utils.isNetworkAvailable(this)) {
                if (showStory) {
                    showStoryLayout(true);
                    initializePlayer(videoPathDurationMap);
                }
            }
        }
        callStoriesAssignedByUserAPI();
    }

    /**
     * Records the story as current, then appends the subscriber's contact name to the number line
     * once. The contains check stops a second call from appending it again: "5551234 Office" stays
     * as it is. A non-empty profile URL replaces the outgoing picture.
     */
    private void populatePopupHeader(AssignedStory assignedStory) {
        currentStory = assignedStory;
        AssignedSubcriber assignedSubcriber = assignedStory.getAssignedSubcriber();
        if (assignedSubcriber != null) {
            if (assignedSubcriber.getContactName() != null && !tvNumber.getText().toString().contains(assignedSubcriber.getContactName())) {
                tvNumber.setText(number == null ? getString(R.string.private_number) : number);
                tvNumber.append(" " + assignedSubcriber.getContactName());
            }
            if (assignedSubcriber.getProfileUrl() != null && !assignedSubcriber.getProfileUrl().isEmpty()) {
                ImageUtils.downloadImage(this, assignedSubcriber.getProfileUrl(), civOutgoingProfilePicture, false);
            }
        }
    }

    /**
     * Undoes setInitialAudioMode when the activity is destroyed.
     */
    private void resetAudioMode() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    protected void onDestroy() {
        FL.d("CallActivity onDestroy");
        callActivity = null;
        if (Utils.isXiaomi() && ringtone != null) {
            ringtone.stop();
        }
        ongoingCall.hangup();
        hideOverlay();
        if (mCallTimeHandler != null) {
            mCallTimeHandler.sendEmptyMessage(TIME_STOP);
        }
        resetAudioMode();
        releasePlayer();
        cancelNotification();
        releaseWakeLock();
        finishAffinity();
        removeFromRecents();
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Passes the number to the invite dialog. It is started from the disconnect handler just
     * before the task finishes.
     */
    private void goToInviteUserPopupActivity() {
        Intent intent = new Intent(this, InviteUserDialogActivity.class);
        intent.putExtra("number", number);
        startActivity(intent);
    }

    /**
     * Builds a new player whose playlist follows the map's key order, loops all items and starts
     * as soon as it is ready. With three videos, the label reads "1 / 3" after the localized video
     * word, and the listener updates it to "2 / 3" when the second item begins. Callers release
     * any earlier player first.
     */
    private void initializePlayer(Map<String, Long> videoPathDurationMap) {
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, VideoPlayerUtils.getUserAgent(this, getString(R.string.app_name)));

        concatenatingMediaSource = new ConcatenatingMediaSource();

        Set<String> keys = videoPathDurationMap.keySet();
        for (String key : keys) {
            MediaSource mediaSource = VideoPlayerUtils.getMediaSource(key, mediaDataSourceFactory);
            concatenatingMediaSource.addMediaSource(mediaSource);
        }

        tvCurrentVideoPosition.setText(String.format(Locale.US, getString(R.string.video) + " 1 / %d", videoPathDurationMap.size()));

        simpleExoPlayer.prepare(concatenatingMediaSource, false, false);
        simpleExoPlayer.setVolume(1);
        simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        simpleExoPlayer.setPlayWhenReady(true);
        simpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            // Both this and the position-discontinuity callback redraw the "n / total" label from
            // the current window index, which counts from zero. The null check covers callbacks
            // arriving after releasePlayer.
            @Override
            public void onRepeatModeChanged(int repeatMode) {
                if (simpleExoPlayer != null) {
                    tvCurrentVideoPosition.setText(String.format(Locale.US, getString(R.string.video) + " %d / %d", simpleExoPlayer.getCurrentWindowIndex() + 1, videoPathDurationMap.size()));
                }
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                FL.d("onPlayerStateChanged: " + state);
                if (state == Player.STATE_IDLE || state == Player.STATE_ENDED || !playWhenReady) {
                    playerView.setKeepScreenOn(false);
                } else {
                    playerView.setKeepScreenOn(true);
                    routeAudioToSpeaker();
                    lytLoadingStory.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                FL.d("onPlayerError: " + e.toString());
                Toast.makeText(CallActivity.this, R.string.player_error, Toast.LENGTH_SHORT).show();
                showStoryLayout(false);
                releasePlayer();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                if (simpleExoPlayer != null) {
                    tvCurrentVideoPosition.setText(String.format(Locale.US, getString(R.string.video) + " %d / %d", simpleExoPlayer.getCurrentWindowIndex() + 1, videoPathDurationMap.size()));
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // The controller's progress callback drives the countdown and the progress bar from the
        // player's current position and duration.
        PlayerControlView controlView = playerView.findViewById(R.id.exo_controller);
        controlView.setProgressUpdateListener((position, bufferedPosition) -> startCountDown(playerView.getPlayer().getCurrentPosition(), playerView.getPlayer().getDuration()));

        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        playerView.setPlayer(simpleExoPlayer);
        playerView.requestFocus();
        playerView.showController();
        playerView.setControllerHideOnTouch(false);
    }

    /**
     * Works in seconds. Position 4500 ms of 10000 sets progress 4.5 of max 10 and shows "5", since
     * the integer division truncates 5.5. Position zero always shows "0".
     */
    private void startCountDown(long milliseconds, long duration) {
        cpbVideoProgress.setProgress(milliseconds / 1000f);
        cpbVideoProgress.setMax(duration / 1000f);
        tvVideoDurationCounter.setText(milliseconds == 0 ? "0" : String.valueOf((duration - milliseconds) / 1000));
    }

    /**
     * Asks the server for the story assigned to this number, sending "" for a null number. It is
     * skipped without a network or a verified user. The result arrives in the
     * storyAssignedByUserLiveData observer set up in init.
     */
    private void callStoriesAssignedByUserAPI() {
        if (Utils.isNetworkAvailable(this) && preferences.getBoolean("is_verified")) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("PhoneNumber", number != null ? number : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            incomingCallViewModel.storyAssignedByUser(body);
        }
    }

    /**
     * An "endCall" broadcast carrying the boolean extra "slientPush" set to true finishes the call
     * screen the same way the disconnect handler does, but without the invite check. From API 33
     * the receiver is registered as not exported.
     */
    private void initSilentPushReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("slientPush", false)) {
                    FL.d("CallActivity silentPush");
                    new Handler(getMainLooper()).post(() -> {
                        if (releasePlayer()) {
                            cancelNotification();
                            releaseWakeLock();
                            finishAffinity();
                            removeFromRecents();
                        }
                    });
                }
            }
        };
        IntentFilter endCallFilter = new IntentFilter("endCall");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, endCallFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, endCallFilter);
        }
    }

    /**
     * Hides the first app task from the recents screen after the call screen finishes.
     */
    private void removeFromRecents() {
        FL.d("CallActivity removeFromRecents");
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.AppTask> activityTaskList = activityManager.getAppTasks();
            if (activityTaskList != null && activityTaskList.size() > 0) {
                activityTaskList.get(0).setExcludeFromRecents(true);
            }
        }
    }

    /**
     * Looks up every view, creates preferences and the view model, and registers both observers.
     * onCreate relies on all of these before any other setup step.
     */
    private void init() {
        ongoingCall = new OngoingCall();
        lytCallActivity = findViewById(R.id.lyt_call_activity);
        lytCall = findViewById(R.id.lyt_call);
        playerView = findViewById(R.id.player_view);
        civOutgoingProfilePicture = findViewById(R.id.civ_outgoing_profile_picture);
        tvCalledName = findViewById(R.id.tv_called_name);
        tvNumber = findViewById(R.id.tv_number);
        tvCallStatus = findViewById(R.id.tv_call_status);
        tvCallTime = findViewById(R.id.tv_call_time);
        tvVideoDurationCounter = findViewById(R.id.tv_video_duration_counter);
        tvCurrentVideoPosition = findViewById(R.id.tv_current_video_position);
        cpbVideoProgress = findViewById(R.id.cpb_video_progress);
        lytCallInteraction = findViewById(R.id.lyt_call_interaction);
        tlDialpad = findViewById(R.id.tl_dialpad);
        tvStoryCopied = findViewById(R.id.tv_story_copied);

        lytActions = findViewById(R.id.lyt_actions);
        lytSpeaker = findViewById(R.id.lyt_speaker);
        lytKeypad = findViewById(R.id.lyt_keypad);
        lytCopyStory = findViewById(R.id.lyt_copy_story);
        lytMute = findViewById(R.id.lyt_mute);
        hangup = findViewById(R.id.hangup);
        tvSkipVideo = findViewById(R.id.tv_skip_video);

        lytIncomingCall = findViewById(R.id.lyt_incoming_call);
        civIncomingProfilePicture = findViewById(R.id.civ_incoming_profile_picture);
        tvIncomingCallStatus = findViewById(R.id.tv_incoming_call_status);
        tvIncomingCallingName = findViewById(R.id.tv_incoming_calling_name);
        tvIncomingCallTime = findViewById(R.id.tv_incoming_call_time);
        hangupIncoming = findViewById(R.id.hangup_incoming);
        answer = findViewById(R.id.answer);

        ivToggleSpeaker = findViewById(R.id.iv_toggle_speaker);
        ivKeypad = findViewById(R.id.iv_keypad);
        tvKeypad = findViewById(R.id.tv_keypad);
        lytLoadingStory = findViewById(R.id.lyt_loading_story);

        ivMute = findViewById(R.id.iv_mute);
        tvMute = findViewById(R.id.tv_mute);

        ivDeleteNumber = findViewById(R.id.iv_delete_number);
        etDigits = findViewById(R.id.et_digits);

        tvSpeaker = findViewById(R.id.tv_speaker);
        ivCopyStory = findViewById(R.id.iv_copy_story);
        tvCopyStory = findViewById(R.id.tv_copy_story);

        ucellColor = ContextCompat.getColor(this, R.color.ucellDialerColor);
        color = ContextCompat.getColor(this, R.color.mainAppColor);

        preferences = new AppPreferences(this);

        ivKeypad.setImageDrawable(
                Utils.changeDrawableColor(
                        ContextCompat.getDrawable(this, R.drawable.ic_dialpad), ContextCompat.getColor(this, android.R.color.white)
                )
        );

        incomingCallViewModel = new ViewModelProvider(this).get(IncomingCallViewModel.class);
        incomingCallViewModel.init();
        // Handles the server story for this number. A null, non-200 or story-less response hides
        // the story views. Otherwise the server videos replace the map contents, and the matching
        // stored copy, if any, is loaded by ID to compare video IDs.
        incomingCallViewModel.storyAssignedByUserLiveData().observe(this, responseObject -> {
            if (responseObject != null) {
                if (responseObject.getStatusCode() != null && responseObject.getStatusCode() == 200) {
                    if (responseObject.getAssignedStory() != null) {
                        AssignedStory assignedStory = responseObject.getAssignedStory();
                        if (assignedStory.getVideos().size() == 0) {
                            showStoryLayout(false);
                        }
                        AssignedStory story = AppDatabase.getInstance(this).storyDao().getStoryById(assignedStory.getStoryID());
                        List<Integer> localVideoIDs = new ArrayList<>();
                        List<Integer> serverVideoIDs = new ArrayList<>();
                        videoPathDurationMap.clear();
                        // Restart playback only when the server story has a video the local copy lacks
                        if (story != null) {
                            for (StoryVideo storyVideo : story.getVideos()) {
                                localVideoIDs.add(storyVideo.getId());
                            }
                            for (StoryVideo storyVideo : assignedStory.getVideos()) {
                                serverVideoIDs.add(storyVideo.getId());
                                if (storyVideo.getVideoLink() != null && storyVideo.getVideoDuration() != null) {
                                    videoPathDurationMap.put(storyVideo.getVideoLink(), storyVideo.getVideoDuration().longValue());
                                }
                            }
                            for (Integer videoID : serverVideoIDs) {
                                if (!localVideoIDs.contains(videoID)) {
                                    storyID = assignedStory.getStoryID();
                                    if (Utils.isNetworkAvailable(this)) {
                                        populatePopupHeader(assignedStory);
                                        if (showStory) {
                                            showStoryLayout(true);
                                            releasePlayer();
                                            initializePlayer(videoPathDurationMap);
                                        }
                                    }
                                    break;
                                } else {
                                    populatePopupHeader(assignedStory);
                                    if (showStory) {
                                        showStoryLayout(true);
                                    }
                                }
                            }
                        } else {
                            // Without a stored copy, localVideoIDs stays empty, so the first
                            // server video restarts the player with the server list when online.
                            // An empty server list changes nothing beyond the hide done above.
                            for (StoryVideo storyVideo : assignedStory.getVideos()) {
                                serverVideoIDs.add(storyVideo.getId());
                                if (storyVideo.getVideoLink() != null && storyVideo.getVideoDuration() != null) {
                                    videoPathDurationMap.put(storyVideo.getVideoLink(), storyVideo.getVideoDuration().longValue());
                                }
                            }
                            for (Integer videoID : serverVideoIDs) {
                                if (!localVideoIDs.contains(videoID)) {
                                    if (Utils.isNetworkAvailable(this)) {
                                        storyID = assignedStory.getStoryID();
                                        populatePopupHeader(assignedStory);
                                        if (showStory) {
                                            showStoryLayout(true);
                                            releasePlayer();
                                            initializePlayer(videoPathDurationMap);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        FL.d("StoriesAssignedByUser : No Story");
                        showStoryLayout(false);
                    }
                } else {
                    FL.d("StoriesAssignedByUser : Response Not 200");
                    showStoryLayout(false);
                }
            } else {
                FL.d("StoriesAssignedByUser : Response null");
                showStoryLayout(false);
            }
        });

        // The CDR response is only logged on success. Failures are ignored.
        incomingCallViewModel.videoCDRLiveData().observe(this, responseObject -> {
            if (responseObject != null && responseObject.getStatusCode() != null && responseObject.getStatusCode() == 200) {
                FL.d("StoriesAssignedByUser : Video CDR Success");
            }
        });
    }

    /**
     * Launches the call screen from a service context, which needs NEW_TASK. SINGLE_TOP reuses an
     * instance already on top. The number is the handle's scheme-specific part, "5551234" for
     * "tel:5551234", or "" when the call has no handle.
     */
    public static void start(Context context, Call call) {
        FL.d("CallActivity start");
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("number",
                call.getDetails().getHandle() != null ?
                        call.getDetails().getHandle().getSchemeSpecificPart() : "");
        context.startActivity(intent);
    }

    public static void changeAudioRoute(Context context, CallAudioState callAudioState) {

    }

    /**
     * Runs the copy request on a plain thread. A 200 response marks the stored story copied in the
     * database, dims the button and shows the copied notice on the UI thread. Any other code or
     * exception makes the button clickable again. Without a network, only a toast is shown.
     */
    private void callCopyStoryAPI() {
        if (Utils.isNetworkAvailable(this)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("storyID", storyID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            new Thread(() -> {
                try {
                    SOService service = ApiClient.getClient().create(SOService.class);
                    Response<ResponseObject<DisplayMessage>> response = service.copyStoryRequest(body).execute();
                    if (response.code() == 200) {
                        if (retrievedLocalStory != null) {
                            AppDatabase db = AppDatabase.getInstance(this);
                            db.storyDao().updateStoryIsCopiedValue(retrievedLocalStory.getStoryID(), true);
                        }
                        FL.d("callCopyStoryAPI : " + getString(R.string.story_copied));
                        runOnUiThread(() -> {
                            lytCopyStory.setAlpha(0.5f);
                            tvCopyStory.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                            ivCopyStory.setImageDrawable(
                                    Utils.changeDrawableColor(
                                            ContextCompat.getDrawable(this, R.drawable.ic_copy_story), ContextCompat.getColor(this, android.R.color.white)
                                    )
                            );
                            tvStoryCopied.setVisibility(View.VISIBLE);
                        });
                    } else {
                        runOnUiThread(() -> lytCopyStory.setClickable(true));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> lytCopyStory.setClickable(true));
                }
            }).start();
        } else {
            FL.d("callCopyStoryAPI : No Internet");
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops and releases the player and detaches it from the view. The field is set to null so
     * later calls and listener callbacks skip it. It returns true in every case, and callers use
     * that as the go-ahead for teardown.
     */
    private boolean releasePlayer() {
        if (simpleExoPlayer != null) {
            simpleExoPlayer.stop();
            simpleExoPlayer.clearVideoSurface();
            simpleExoPlayer.setPlayWhenReady(false);
            simpleExoPlayer.release();
            simpleExoPlayer = null;
            playerView.onPause();
            playerView.setPlayer(null);
        }
        return true;
    }

    /**
     * Hides the call-interaction panel and the video counters. The hangup handlers use it.
     */
    private void hideOverlay() {
        lytCallInteraction.setVisibility(View.GONE);
        tvCurrentVideoPosition.setVisibility(View.GONE);
        tvVideoDurationCounter.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES, WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        FL.d("CallActivity onResume");
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FL.d("CallActivity onPause");
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Wake locks are reference counted by default, so the isHeld check keeps one hold at a time.
     * The 600000 ms timeout, ten minutes, releases the lock even if no release call comes.
     */
    @SuppressWarnings("all")
    private void acquireWakeLock() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire(600000L);
        }
    }

    /**
     * Releasing a lock that is not held throws, so isHeld is checked first. This makes the method
     * safe to call from every hangup and teardown path.
     */
    @SuppressWarnings("all")
    private void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Runs the same player teardown as releasePlayer, posted to the main thread from
     * doInBackground. onPostExecute then posts the notification, wake lock and task cleanup that
     * the disconnect handler performs.
     */
    private class ReleasePlayerAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            new Handler(getMainLooper()).post(() -> {
                if (simpleExoPlayer != null) {
                    simpleExoPlayer.stop();
                    simpleExoPlayer.clearVideoSurface();
                    simpleExoPlayer.setPlayWhenReady(false);
                    simpleExoPlayer.release();
                    simpleExoPlayer = null;
                    playerView.onPause();
                    playerView.setPlayer(null);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            new Handler(getMainLooper()).post(() -> {
                cancelNotification();
                releaseWakeLock();
                finishAffinity();
                removeFromRecents();
            });
        }
    }

    /**
     * Drives the on-screen call timer with three messages. START starts the stopwatch and sends
     * the first UPDATE. Each UPDATE redraws the time and schedules the next after REFRESH_RATE.
     * STOP removes pending UPDATEs, stops the stopwatch and clears the text.
     */
    class CallTimeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_START:
                    mCallTimer.start();
                    mCallTimeHandler.sendEmptyMessage(TIME_UPDATE);
                    break;

                case TIME_STOP:
                    mCallTimeHandler.removeMessages(TIME_UPDATE);
                    mCallTimer.stop();
                    tvCallTime.setText("");
                    break;

                case TIME_UPDATE:
                    tvCallTime.setText(mCallTimer.getStringTime());
                    mCallTimeHandler.sendEmptyMessageDelayed(TIME_UPDATE, REFRESH_RATE);
                    break;
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so handleMessage can touch views.
     */
    Handler mCallTimeHandler = new CallTimeHandler();
    Stopwatch mCallTimer = new Stopwatch();
}

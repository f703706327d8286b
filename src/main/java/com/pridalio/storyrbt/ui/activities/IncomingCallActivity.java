/*
 * Plays the caller's assigned story videos in a floating overlay window during an incoming call,
 * under a header with the caller's name and picture. onCreate inflates the overlay view, binds and
 * wires its widgets, and registers an "endCall" broadcast receiver. With a network present, it
 * builds a first playlist from locally stored stories that match the "callingNumber" preference,
 * then asks the view model for the server's copy of the story and logs a call record. The server
 * reply, observed in init, can rebuild the playlist through releasePlayer, showPopup and
 * initializePlayer. The overlay and picture-in-picture player views take turns holding one
 * SimpleExoPlayer, and closePopup releases it and finishes the activity with its affinity.
 */
package com.pridalio.storyrbt.ui.activities;

import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.common.VideoPlayerUtils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.pojo.AssignedSubcriber;
import com.pridalio.storyrbt.pojo.StoryVideo;
import com.pridalio.storyrbt.viewmodels.IncomingCallViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallActivity extends BaseActivity {
    private static final String TAG = "IncomingCallActivity";

    private TextView tvVideoDurationCounter, tvCurrentVideoPosition, tvLoadingMessage;
    private AutofitTextView tvName;
    private ImageButton ib_close_popup, ib_minimize, ibToggleMute;
    /**
     * playerView belongs to the overlay view and pipPlayerView to the activity's own layout;
     * switching picture-in-picture mode hands the player from one to the other and clears it on
     * the view that is left.
     */
    private PlayerView playerView, pipPlayerView;
    private ConstraintLayout rlVideoNoFullscreen, chatHead, lytPipMode;
    private CircularProgressBar cpbVideoProgress;
    private CircleImageView civProfilePicture;
    private LinearLayout llView;

    boolean isPaused, activityResumedIssue = false;

    private Button btnCopyStory;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to the instance being
     * destroyed, so an older instance's teardown cannot clear a newer one's reference.
     */
    public static IncomingCallActivity incomingCallActivity;
    private AudioManager audioManager;
    private AppPreferences preferences;
    private BroadcastReceiver receiver;
    private IncomingCallViewModel incomingCallViewModel;

    /**
     * The last locally stored story whose subscriber number matched the caller; a successful copy
     * request marks this record as copied in the database.
     */
    private AssignedStory retrievedLocalStory;
    /**
     * Sent with the call record and the copy request; taken from the local match first and
     * replaced by the server story's id when the server's videos differ from the local ones.
     */
    private String storyID;
    private SimpleExoPlayer simpleExoPlayer;
    private ConcatenatingMediaSource concatenatingMediaSource;
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Maps video link to duration in insertion order, so the playlist plays in the order videos
     * were added; a link repeated across videos is kept once; the player uses only the keys and
     * the map's size, not the durations.
     */
    private Map<String, Long> videoPathDurationMap;
    private WindowManager mWindowManager;
    private View mChatHeadView;
    /**
     * Shared by showPopup, the drag listener and the picture-in-picture exit, so the overlay is
     * re-added at the position it was last dragged to.
     */
    private WindowManager.LayoutParams params;
    boolean isMuted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the window appear over the lock screen and keep the screen on, and
        // NOT_TOUCH_MODAL passes touches outside the window on to whatever lies behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_incoming_call);
        // Keeps a tap outside the window from finishing the activity, so the caller's video stays
        // up while the user works with the call screen behind it.
        setFinishOnTouchOutside(false);
        incomingCallActivity = this;

        // From Android 8.1 these methods take over from the lock-screen window flags set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // From Android 8.0 an overlay must use TYPE_APPLICATION_OVERLAY, and earlier releases use
        // TYPE_PHONE; both need the draw-over-other-apps permission, and FLAG_NOT_FOCUSABLE keeps
        // the overlay from taking key input away from the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            //noinspection deprecation
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // Inflated with no parent because the view goes straight to the WindowManager rather than
        // into the activity's layout.
        mChatHeadView = LayoutInflater.from(this).inflate(R.layout.chathead, null);

        // init must run first: it assigns preferences, the view model and every widget that the
        // listeners and getLocalStory use.
        init();
        setLayoutListeners();
        initSilentPushReceiver();

        // getLocalStory runs before the call record so that storyID already holds the local match;
        // with no match it is null, and JSONObject.put with a null value drops the "storyId" key
        // from the body.
        if (Utils.isNetworkAvailable(this)) {
            getLocalStory();
            callVideoCDRAPI();
        } else {
            closePopup();
        }
    }

    /**
     * Sends {"calledNumber", "storyId"} through the view model; the reply reaches the observer in
     * init, which takes no action on any status.
     */
    private void callVideoCDRAPI() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("calledNumber", preferences.getString("callingNumber"));
            jsonObject.put("storyId", storyID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
        incomingCallViewModel.videoCDR(body);
    }

    private void getLocalStory() {

        // A fresh map per lookup; the same instance is later cleared and refilled by the
        // server-reply observer, which the player listener also reads for its total count.
        videoPathDurationMap = new LinkedHashMap<>();

        List<AssignedStory> foundStories;
        foundStories = AppDatabase.getInstance(this).storyDao().getAllStories();
        for (AssignedStory story : foundStories) {
            if (story.getAssignedSubcriber() != null && preferences.getString("callingNumber") != null) {
                // Numbers are compared as caller ID does, so an empty or short number matches none
                // and "+961..." matches a subscriber saved as "961...". If several stories match, the
                // last one wins the header and story id, and the videos of all matches are merged
                // into the map.
                if (PhoneNumberUtils.compare(story.getAssignedSubcriber().getPhoneNumber(), preferences.getString("callingNumber"))) {
                    retrievedLocalStory = story;
                    storyID = story.getStoryID();
                    populatePopupHeader(story);
                    for (StoryVideo video : story.getVideos()) {
                        if (video.getVideoLink() != null && video.getVideoDuration() != null) {
                            videoPathDurationMap.put(video.getVideoLink(), video.getVideoDuration().longValue());
                        }
                    }
                }
            }

        }

        // When the local stories yield videos, showing and playing are posted to the main looper
        // so they run after onCreate returns, and the server lookup starts only after that; with
        // no local videos the server is asked at once.
        if (videoPathDurationMap.size() > 0) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                showPopup();
                initializePlayer(videoPathDurationMap);
                callStoriesAssignedByUserAPI();
            });
        } else {
            callStoriesAssignedByUserAPI();
        }
    }

    /**
     * A null window token means the view isn't attached yet; adding a view that is already
     * attached makes the WindowManager throw, so the check lets showPopup be called again when the
     * player is rebuilt.
     */
    private void showPopup() {
        mChatHeadView.setBackground(null);
        if (mChatHeadView.getWindowToken() == null) {
            mWindowManager.addView(mChatHeadView, params);
        }
    }

    /**
     * A null contact name or picture URL leaves the header's previous text or image in place; the
     * copy button is hidden only when copied is TRUE, and INVISIBLE keeps its space in the layout.
     */
    private void populatePopupHeader(AssignedStory story) {
        AssignedSubcriber assignedSubcriber = story.getAssignedSubcriber();
        if (assignedSubcriber != null) {
            if (assignedSubcriber.getContactName() != null) {
                tvName.setText(assignedSubcriber.getContactName());
            }
            if (assignedSubcriber.getProfileUrl() != null) {
                ImageUtils.downloadImage(this, assignedSubcriber.getProfileUrl(), civProfilePicture, false);
            }
        }

        if (story.getCopied() != null && story.getCopied()) {
            btnCopyStory.setVisibility(View.INVISIBLE);
        } else {
            btnCopyStory.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Putting the video surface on top makes the video draw above the rest of the overlay window
     * rather than behind it.
     */
    private void initializePlayer(Map<String, Long> videoPathDurationMap) {
        ((SurfaceView) playerView.getVideoSurfaceView()).setZOrderOnTop(true);
        ((SurfaceView) playerView.getVideoSurfaceView()).setZOrderMediaOverlay(false);

        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, VideoPlayerUtils.getUserAgent(this, getString(R.string.app_name)));

        concatenatingMediaSource = new ConcatenatingMediaSource();
        // Each link becomes one playlist item in map order, so the player's window index i is the
        // (i+1)-th key.
        for (String videoPath : videoPathDurationMap.keySet()) {
            concatenatingMediaSource.addMediaSource(VideoPlayerUtils.getMediaSource(videoPath, mediaDataSourceFactory));
        }

        // The counter reads the video label followed by "current / total"; with three links it
        // starts at "1 / 3".
        tvCurrentVideoPosition.setText(String.format(Locale.US, getString(R.string.video) + " %d / %d", 1, videoPathDurationMap.size()));

        // Neither position nor state is reset on prepare; playback begins at once because
        // playWhenReady is set below.
        simpleExoPlayer.prepare(concatenatingMediaSource, false, false);
        simpleExoPlayer.setVolume(1.0f);
        // Repeating the whole playlist loops the videos back to the first one after the last, for
        // as long as the call screen stays up.
        simpleExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        simpleExoPlayer.setPlayWhenReady(true);
        simpleExoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            // Fires when playback moves to another item, including the wrap from last to first;
            // window index 2 of three links shows "3 / 3", then index 0 shows "1 / 3".
            @Override
            public void onPositionDiscontinuity(int reason) {

                if (simpleExoPlayer != null) {
                    tvCurrentVideoPosition.setText(String.format(Locale.US, getString(R.string.video) + " %d / %d", simpleExoPlayer.getCurrentWindowIndex() + 1, videoPathDurationMap.size()));
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                if (simpleExoPlayer != null) {
                    tvCurrentVideoPosition.setText(String.format(Locale.US, getString(R.string.video) + " %d / %d", simpleExoPlayer.getCurrentWindowIndex() + 1, videoPathDurationMap.size()));
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only buffering and ready change the loading message; idle and ended leave it as
                // it was.
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        // loading
                        tvLoadingMessage.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_READY:
                        //ready
                        tvLoadingMessage.setVisibility(View.GONE);
                        break;
                }

                // The player view keeps the screen on only while it is ready or buffering with
                // playWhenReady set, and releases it when paused, idle or ended.
                if ((playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) || !playWhenReady) {
                    playerView.setKeepScreenOn(false);
                } else {
                    playerView.setKeepScreenOn(true);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Any playback error, for example an unreachable link, closes the whole popup
                // rather than skipping to the next video.
                Toast.makeText(IncomingCallActivity.this, R.string.player_error, Toast.LENGTH_SHORT).show();
                closePopup();
            }
        });

        PlayerControlView playerControlView = playerView.findViewById(R.id.exo_controller);
        // The controller calls this as it refreshes its progress; the listener ignores the values
        // passed in and reads position and duration from the player attached to playerView.
        playerControlView.setProgressUpdateListener((position, bufferedPosition) -> {
            startCountDown(playerView.getPlayer().getCurrentPosition(), playerView.getPlayer().getDuration());
        });

        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        playerView.setPlayer(simpleExoPlayer);
        playerView.requestFocus();
        playerView.showController();
        playerView.setControllerHideOnTouch(false);
    }

    /**
     * The circular bar is restyled on every progress tick, and its max is set after the progress
     * value, so the first tick is drawn against the bar's previous max.
     */
    private void startCountDown(long current_video_time, long video_duration) {
        cpbVideoProgress.setVisibility(View.VISIBLE);
        cpbVideoProgress.setProgress(current_video_time);
        cpbVideoProgress.setProgressWithAnimation(current_video_time, 1000L);
        cpbVideoProgress.setProgressMax(video_duration);
        cpbVideoProgress.setBackgroundProgressBarColor(Color.TRANSPARENT);
        cpbVideoProgress.setProgressBarWidth(7f);
        cpbVideoProgress.setBackgroundProgressBarWidth(3f);
        cpbVideoProgress.setRoundBorder(true);
        cpbVideoProgress.setStartAngle(180f);
        cpbVideoProgress.setProgressDirection(CircularProgressBar.ProgressDirection.TO_RIGHT);

        tvVideoDurationCounter.setVisibility(View.VISIBLE);
        // A position of exactly zero shows "0" rather than the full length; otherwise it shows
        // whole seconds left, e.g. duration 15000 ms at position 4200 ms gives 10800 / 1000 = 10.
        if (current_video_time == 0) {
            tvVideoDurationCounter.setText("0");
        } else {
            tvVideoDurationCounter.setText(String.valueOf((video_duration - current_video_time) / 1000));
        }
    }

    /**
     * super is not called, so back never finishes the activity; from Android 7.0 it tries
     * picture-in-picture, and on older releases it does nothing.
     */
    @Override
    public void onBackPressed() {
        //Disable back button event
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "onBackPressed: enterPipMode");
            enterPipMode();
        }
    }

    /**
     * Re-checks the network because it also runs from the posted block in getLocalStory; the body
     * is {"PhoneNumber": callingNumber}, and the reply goes to the observer set up in init.
     */
    private void callStoriesAssignedByUserAPI() {
        if (!Utils.isNetworkAvailable(this)) {
            closePopup();
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("PhoneNumber", preferences.getString("callingNumber"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            incomingCallViewModel.storyAssignedByUser(body);
        }

    }

    /**
     * Skipped while the activity is finishing; the parameters can be built only from Android 8.0,
     * so on 7.x the call reaches no picture-in-picture request, and failures on entering are
     * printed and ignored.
     */
    private void enterPipMode() {

        if (!isFinishing()) {
            PictureInPictureParams params = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new PictureInPictureParams.Builder().setAspectRatio(getPipRatio()).build();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    enterPictureInPictureMode(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The ratio comes from the horizontal and vertical pixel density, not the screen size; e.g.
     * xdpi 403.4 and ydpi 401.6 round to 403:402.
     */
    private Rational getPipRatio() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return new Rational(Math.round(displayMetrics.xdpi), Math.round(displayMetrics.ydpi));
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // On entering, the activity layout's picture-in-picture view takes the player, and the
        // overlay window is removed so the video doesn't show twice.
        if (isInPictureInPictureMode) {
            lytPipMode.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lytPipMode.setVisibility(View.VISIBLE);
            pipPlayerView.setVisibility(View.VISIBLE);

            pipPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);
            pipPlayerView.setPlayer(simpleExoPlayer);
            pipPlayerView.requestFocus();
            pipPlayerView.hideController();
            pipPlayerView.setControllerHideOnTouch(true);
            pipPlayerView.onResume();

            playerView.onPause();
            playerView.setPlayer(null);

            if (mChatHeadView.getWindowToken() != null)
                mWindowManager.removeView(mChatHeadView);

        } else {
            // Restores the minimize icon that the minimize button switched to its disabled look
            // before entering picture-in-picture.
            ib_minimize.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_exit_fullscreen));

            if (pipPlayerView != null) {
                pipPlayerView.onPause();
                pipPlayerView.setPlayer(null);
            }

            lytPipMode.setVisibility(View.GONE);
            pipPlayerView.setVisibility(View.GONE);

            // On leaving, the overlay is detached immediately if still attached and then re-added
            // with the shared params, so it returns at its dragged position; the player is then
            // handed back to the overlay's view with the controller pinned on, which keeps the
            // progress listener running.
            try {
                if (mChatHeadView.getWindowToken() != null) {
                    mWindowManager.removeViewImmediate(mChatHeadView);
                }

                mWindowManager.addView(mChatHeadView, params);

                playerView.setPlayer(simpleExoPlayer);
                playerView.onResume();
                playerView.requestFocus();
                playerView.showController();
                playerView.setControllerHideOnTouch(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Left empty, so leaving the app by the home key triggers no action here; picture-in-picture
     * starts only from the back key or the minimize button.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Any "endCall" broadcast whose boolean extra "slientPush" is true closes the popup; a missing
     * extra reads as false and is ignored. The receiver lives from onCreate until onDestroy.
     */
    private void initSilentPushReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                boolean isEndCall = intent.getBooleanExtra("slientPush", false);

                if (isEndCall)
                    closePopup();
            }
        };

        registerReceiver(receiver, new IntentFilter("endCall"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = this.getWindow();
        // Fits the activity window to the screen width and to its content's height each time the
        // activity starts.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared after unregistering so that a second pass through onDestroy cannot unregister it
        // twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        // removeView throws IllegalArgumentException for a view the WindowManager doesn't hold,
        // which is caught here.
        try {
            if (mChatHeadView != null)
                if (mChatHeadView.getWindowToken() != null)
                    mWindowManager.removeView(mChatHeadView);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // closePopup posts the player release to the main looper, so it runs after onDestroy
        // returns.
        closePopup();
        if (incomingCallActivity == this) incomingCallActivity = null;
    }

    private void init() {
        // Most widgets live in the overlay view; only the picture-in-picture container and its
        // player view come from the activity's own layout.
        chatHead = mChatHeadView.findViewById(R.id.rl_video_no_fullscreen);
        llView = mChatHeadView.findViewById(R.id.llView);
        civProfilePicture = mChatHeadView.findViewById(R.id.civ_profile_picture);
        tvName = mChatHeadView.findViewById(R.id.tv_name);
        ib_close_popup = mChatHeadView.findViewById(R.id.ib_close_popup);
        playerView = mChatHeadView.findViewById(R.id.player_view);
        ib_minimize = mChatHeadView.findViewById(R.id.ib_minimize);
        tvVideoDurationCounter = mChatHeadView.findViewById(R.id.tv_video_duration_counter);
        cpbVideoProgress = mChatHeadView.findViewById(R.id.cpb_video_progress);
        tvCurrentVideoPosition = mChatHeadView.findViewById(R.id.tv_current_video_position);
        btnCopyStory = mChatHeadView.findViewById(R.id.btn_copy_story);
        tvLoadingMessage = mChatHeadView.findViewById(R.id.tv_loading_message);
        ibToggleMute = mChatHeadView.findViewById(R.id.ib_toggle_mute);

        lytPipMode = findViewById(R.id.lyt_pip_mode);
        pipPlayerView = findViewById(R.id.pip_player_view);
        preferences = new AppPreferences(IncomingCallActivity.this);

        // The minimize button is made visible only from Android 7.0, the first release the
        // picture-in-picture path reaches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ib_minimize.setVisibility(View.VISIBLE);
        }

        incomingCallViewModel = new ViewModelProvider(this).get(IncomingCallViewModel.class);
        incomingCallViewModel.init();
        // A null reply, a non-200 status or a missing story closes the popup; otherwise the server
        // story's video ids are compared with those of the locally stored story with the same id.
        incomingCallViewModel.storyAssignedByUserLiveData().observe(this, responseObject -> {
            if (responseObject != null) {
                if (responseObject.getStatusCode() != null && responseObject.getStatusCode() == 200) {
                    if (responseObject.getAssignedStory() != null) {
                        AssignedStory assignedStory = responseObject.getAssignedStory();

                        if (assignedStory.getVideos().size() == 0) {
                            closePopup();
                        }
                        AssignedStory storyRelatedToIncomingStory = AppDatabase.getInstance(IncomingCallActivity.this).storyDao().getStoryById(assignedStory.getStoryID());

                        List<Integer> remoteStoryVideosIDS = new ArrayList<>();
                        List<Integer> localStoryVideosIDS = new ArrayList<>();
                        // The map is refilled with the server's links even when no rebuild
                        // follows; because the player listener reads this map's size, the total in
                        // the counter follows the refilled map.
                        videoPathDurationMap.clear();


                        // A local copy of the same story exists: any server video id missing
                        // locally triggers a rebuild. For example, local ids [4, 7] and server ids
                        // [4, 7, 9] rebuild on 9 with the server's links.
                        if (storyRelatedToIncomingStory != null) {
                            for (StoryVideo video : storyRelatedToIncomingStory.getVideos()) {
                                localStoryVideosIDS.add(video.getId());
                            }
                            for (StoryVideo video : assignedStory.getVideos()) {
                                remoteStoryVideosIDS.add(video.getId());
                                if (video.getVideoLink() != null && video.getVideoDuration() != null) {
                                    videoPathDurationMap.put(video.getVideoLink(), video.getVideoDuration().longValue());
                                }
                            }

                            for (Integer id : remoteStoryVideosIDS) {
                                if (!localStoryVideosIDS.contains(id)) {
                                    storyID = assignedStory.getStoryID();
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(() -> {
                                        populatePopupHeader(assignedStory);
                                        releasePlayer();
                                        showPopup();
                                        initializePlayer(videoPathDurationMap);
                                    });
                                    // Returning after the first missing id posts exactly one
                                    // rebuild for this reply.
                                    return;
                                }
                                // Reached for each server id already stored locally; the header is
                                // refreshed from the server story while the current playlist keeps
                                // playing.
                                populatePopupHeader(assignedStory);
                            }

                        } else {
                            // With no local copy the local id list stays empty, so the first
                            // server video triggers a rebuild from the server's links.
                            for (StoryVideo video : assignedStory.getVideos()) {
                                remoteStoryVideosIDS.add(video.getId());
                                if (video.getVideoLink() != null && video.getVideoDuration() != null) {
                                    videoPathDurationMap.put(video.getVideoLink(), video.getVideoDuration().longValue());
                                }
                            }

                            for (Integer id : remoteStoryVideosIDS) {
                                if (!localStoryVideosIDS.contains(id)) {
                                    storyID = assignedStory.getStoryID();
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(() -> {
                                        // Already on the main thread here, so runOnUiThread runs
                                        // the block immediately.
                                        runOnUiThread(() -> {
                                            populatePopupHeader(assignedStory);
                                            releasePlayer();
                                            showPopup();
                                            initializePlayer(videoPathDurationMap);
                                        });
                                    });
                                    break;
                                }
                            }

                        }
                    } else {
                        closePopup();
                    }
                } else {
                    closePopup();
                }
            } else {
                closePopup();
            }
        });

        // Call-record replies are observed, but no status leads to any action.
        incomingCallViewModel.videoCDRLiveData().observe(this, responseObject -> {
            if (responseObject != null) {
                if (responseObject.getStatusCode() != null) {
                    switch (responseObject.getStatusCode()) {
                        default:
                            break;
                    }
                }
            }

        });
    }

    private void setLayoutListeners() {
        // Muting sets the volume to zero and restores it to full; the flag and icon track which of
        // the two was applied last.
        ibToggleMute.setOnClickListener(view -> {
            if (isMuted) {
                isMuted = false;
                simpleExoPlayer.setVolume(1.0f);
                ibToggleMute.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_on));
            } else {
                isMuted = true;
                simpleExoPlayer.setVolume(0.0f);
                ibToggleMute.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off));
            }
        });

        ib_close_popup.setOnClickListener(view -> closePopup());

        // Shows the disabled icon until picture-in-picture is left, when
        // onPictureInPictureModeChanged restores it.
        ib_minimize.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ib_minimize.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_exit_fullscreen_disabled));
                enterPipMode();
            }
        });

        // Disabled before the request so repeated taps can't send overlapping copy requests.
        btnCopyStory.setOnClickListener(view -> {
            btnCopyStory.setEnabled(false);
            callCopyStoryAPI();
        });

        // Drags the whole overlay window: down records the window offset and raw touch point, and
        // move adds the finger's travel, e.g. start x 0, touch 300 then 350 gives x 50. Returning
        // true claims the gesture; other actions return false.
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private int lastAction;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        lastAction = event.getAction();
                        return true;
                    case MotionEvent.ACTION_UP:
                        lastAction = event.getAction();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        // Update the layout with new X & Y coordinate
                        mWindowManager.updateViewLayout(mChatHeadView, params);

                        lastAction = event.getAction();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * The network call runs on a plain thread because execute() is synchronous. The button stays
     * disabled after success and is re-enabled on a non-200 reply or an exception.
     */
    private void callCopyStoryAPI() {
        // The body is {"storyID": storyID}; with no network only a toast is shown.
        if (Utils.isNetworkAvailable(this)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("storyID", storyID);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            final RequestBody body = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            Thread thread = new Thread(() -> {
                try {
                    if (ApiClient.getClient().create(SOService.class).copyStoryRequest(body).execute().code() == 200) {
                        // Only a story found locally is marked copied; the button on screen stays
                        // disabled rather than hidden, and populatePopupHeader hides it the next
                        // time that stored story is shown.
                        if (retrievedLocalStory != null)
                            AppDatabase.getInstance(IncomingCallActivity.this).storyDao().updateStoryIsCopiedValue(retrievedLocalStory.getStoryID(), true);

                        runOnUiThread(() -> {
                            Toast.makeText(this, R.string.story_copied, Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        runOnUiThread(() -> btnCopyStory.setEnabled(true));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> btnCopyStory.setEnabled(true));
                }
            });
            thread.start();
        } else {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted to the main looper so it can be called from the receiver, player callbacks and
     * observers alike; releasePlayer returns true on every path, so finishAffinity follows each
     * release.
     */
    private void closePopup() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (releasePlayer()) {
                finishAffinity();
            }
        });
    }

    /**
     * Stops and releases the player, then nulls the field so later calls skip the release; the
     * overlay view is always detached, and the picture-in-picture view only while that mode is
     * active.
     */
    private boolean releasePlayer() {
        if (simpleExoPlayer != null) {
            simpleExoPlayer.stop();
            simpleExoPlayer.clearVideoSurface();
            simpleExoPlayer.setPlayWhenReady(false);
            simpleExoPlayer.release();
            simpleExoPlayer = null;
        }

        playerView.onPause();
        playerView.setPlayer(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
            pipPlayerView.onPause();
            pipPlayerView.setPlayer(null);
        }
        return true;
    }
}

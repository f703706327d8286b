package com.pridalio.storyrbt.ui.activities;

import android.os.Bundle;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pridalio.storyrbt.R;

/**
 * Plays one story video, given as a URL or a local path in the "videoPath" extra, full screen with
 * the player controls. The player is released when the screen closes.
 */
public class ExoPlayerActivity extends BaseActivity {

    private PlayerView playerView;
    private SimpleExoPlayer simpleExoPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        playerView = findViewById(R.id.player_view);
        // A null path leaves the player empty, with no media loaded.
        initializePlayer(getIntent().getStringExtra("videoPath"));
    }

    private void initializePlayer(String videoPath) {
        // A new player is built each time the screen is created, and it is released in onDestroy.
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(simpleExoPlayer);
        if (videoPath != null) {
            simpleExoPlayer.setMediaItem(MediaItem.fromUri(videoPath));
            simpleExoPlayer.prepare();
            // Playback starts as soon as the media is buffered.
            simpleExoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses when the screen leaves the foreground. The player and its position are
        // kept.
        if (simpleExoPlayer != null)
            simpleExoPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        if (simpleExoPlayer != null) {
            // The view is detached before release, so it never holds a released player.
            playerView.setPlayer(null);
            simpleExoPlayer.release();
            // Clearing the reference keeps onPause and onDestroy from touching a released player.
            simpleExoPlayer = null;
        }
        super.onDestroy();
    }
}

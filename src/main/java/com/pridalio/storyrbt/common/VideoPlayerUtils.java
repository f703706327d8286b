package com.pridalio.storyrbt.common;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

/**
 * ExoPlayer helpers for the story players: the user agent for the data source factory and one
 * progressive (mp4 and the like) media source per video link.
 */
public class VideoPlayerUtils {

    public static String getUserAgent(Context context, String applicationName) {
        return Util.getUserAgent(context, applicationName);
    }

    /**
     * This handles progressive files only, and a new factory is built on every call. The url is
     * parsed here but not checked, so a bad link shows up only once the player loads it.
     */
    public static MediaSource getMediaSource(String url, DataSource.Factory dataSourceFactory) {
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
    }
}

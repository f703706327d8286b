/*
 * Caches one story card's views: text, an options-menu icon, a ViewPager for the story's videos, a
 * TabLayout used as page dots, a like container and a default label. All are found once, so
 * adapters only bind data.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pridalio.storyrbt.R;

public class MyStoriesViewHolder extends RecyclerView.ViewHolder {

    public AppCompatTextView tvText;

    public AppCompatImageView ivOptionsMenu;

    public ViewPager vpStoryVideos;

    public TabLayout tlDots;

    public LinearLayout llLike;

    public TextView tvDefaultRbt;

    public MyStoriesViewHolder(View view) {
        super(view);

        tvText = view.findViewById(R.id.tv_text);
        ivOptionsMenu = view.findViewById(R.id.iv_options_menu);
        // Pager and dots are linked only if an adapter does so; this holder just keeps the
        // references.
        vpStoryVideos = view.findViewById(R.id.vp_story_videos);
        tlDots = view.findViewById(R.id.tl_dots);
        llLike = view.findViewById(R.id.llLike);
        tvDefaultRbt = view.findViewById(R.id.tv_default_rbt);

    }
}

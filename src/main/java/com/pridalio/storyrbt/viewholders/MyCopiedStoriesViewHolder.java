/*
 * Holds the views of one copied-story card: text, an options-menu icon, a ViewPager of story
 * videos with a TabLayout of dots, a like container and the tv_default_rbt label. It also holds a
 * name and a circular profile picture. All are found once when the card is created.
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

import de.hdodenhof.circleimageview.CircleImageView;

public class MyCopiedStoriesViewHolder extends RecyclerView.ViewHolder {

    public AppCompatTextView tvText;

    public AppCompatImageView ivOptionsMenu;

    public ViewPager vpStoryVideos;

    public TabLayout tlDots;

    public LinearLayout llLike;

    public TextView tvDefaultRbt;

    public TextView tvName;

    public CircleImageView civProfilePicture;

    public MyCopiedStoriesViewHolder(View view) {
        super(view);

        tvText = view.findViewById(R.id.tv_text);
        ivOptionsMenu = view.findViewById(R.id.iv_options_menu);
        // The pager and the dots strip are separate views, so an adapter has to link them, for
        // example with TabLayout.setupWithViewPager, for the dots to follow page swipes.
        vpStoryVideos = view.findViewById(R.id.vp_story_videos);
        tlDots = view.findViewById(R.id.tl_dots);
        llLike = view.findViewById(R.id.llLike);
        tvDefaultRbt = view.findViewById(R.id.tv_default_rbt);

        // These two lookups set this holder apart from MyStoriesViewHolder. All its other lookups
        // use the same ids.
        tvName = view.findViewById(R.id.tv_name);
        civProfilePicture = view.findViewById(R.id.civ_profile_picture);

    }
}

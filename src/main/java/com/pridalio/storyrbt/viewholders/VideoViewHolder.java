/*
 * Holds the views of one video tile: an options icon, a frame container, a rounded image, a play
 * icon and an order-number label, all looked up once when the row is created.
 */
package com.pridalio.storyrbt.viewholders;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.pridalio.storyrbt.R;

public class VideoViewHolder extends RecyclerView.ViewHolder {

    public AppCompatImageView acivOptions;

    public FrameLayout flFrameLayout;

    public RoundedImageView rivVideo;

    public AppCompatImageView ivPlayStory;

    public AppCompatTextView tvVideoOrderNumber;

    public VideoViewHolder(View view) {
        super(view);

        acivOptions = view.findViewById(R.id.acivOptions);
        flFrameLayout = view.findViewById(R.id.flFrameLayout);
        rivVideo = view.findViewById(R.id.riv_video);
        ivPlayStory = view.findViewById(R.id.iv_play_story);
        // Recycled holders keep whatever text this label last received, so an adapter must set it
        // on every bind.
        tvVideoOrderNumber = view.findViewById(R.id.tv_video_order_number);

    }

}

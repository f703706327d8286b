/*
 * Shows a list of StoryVideo thumbnails so the user can pick videos in order. When the public
 * selection flag is on, each row shows a circle badge numbered by the video's place in
 * SpecificCategoryFragment's shared list of selected ids. Tapping a row passes its position and
 * link to the supplied listener, and tapping the play icon opens ExoPlayerActivity for that link.
 * The adapter only reads each video's selected state and that shared list, and never changes
 * either.
 */
package com.pridalio.storyrbt.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.StoryVideo;
import com.pridalio.storyrbt.ui.activities.ExoPlayerActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.SpecificCategoryFragment;
import com.pridalio.storyrbt.viewholders.VideoViewHolder;

import java.util.List;

public class VideosToSelectAdapter extends RecyclerView.Adapter<VideoViewHolder> {
    private Context context;
    private List<StoryVideo> storyVideoList;
    /**
     * This flag is read on every bind, so changing it only shows or hides the badges once rows are
     * bound again, for example after a notify call.
     */
    public boolean isSelectionEnabled = false;
    private OnRecyclerItemClickListener.onSelectedVideosItemClickListener onSelectedVideosItemClickListener;

    public VideosToSelectAdapter(Context context, List<StoryVideo> storyVideoList, OnRecyclerItemClickListener.onSelectedVideosItemClickListener onSelectedVideosItemClickListener) {
        this.context = context;
        this.storyVideoList = storyVideoList;
        this.onSelectedVideosItemClickListener = onSelectedVideosItemClickListener;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_story_video_to_select, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        StoryVideo storyVideo = storyVideoList.get(position);

        ImageUtils.downloadImage(context, storyVideo.getVideoLink(), holder.rivVideo,true);

        if (isSelectionEnabled) {

            // Show selection number
            holder.tvVideoOrderNumber.setVisibility(View.VISIBLE);
            if (storyVideo.isSelected()) {
                // The badge shows the one-based index of this video's id in the shared selected
                // list, so the first id shows 1 and the third shows 3. An id missing from the list
                // gives indexOf -1 and shows 0.
                holder.tvVideoOrderNumber.setText(String.valueOf(SpecificCategoryFragment.selectedVideosIdsList.indexOf(storyVideo.getId()) + 1));
                holder.tvVideoOrderNumber.setBackgroundDrawable
                        (ContextCompat.getDrawable(context, R.drawable.layout_circle_without_border));
            }

            else {
                // An unselected row keeps its badge visible but empty, on the deselected circle
                // background.
                holder.tvVideoOrderNumber.setText("");
                holder.tvVideoOrderNumber.setBackgroundDrawable
                        (ContextCompat.getDrawable(context, R.drawable.layout_circle_deselected_without_border));
            }
        }
        else {
            holder.tvVideoOrderNumber.setVisibility(View.GONE);
        }

        holder.ivPlayStory.setOnClickListener(v ->
                onSelectedVideosItemClickListener.onSelectedVideosClick(position, storyVideo.getVideoLink()));

        // The play icon starts ExoPlayerActivity and passes the video link under the "videoPath"
        // extra.
        holder.ivPlayStory.setOnClickListener(v -> {
            Intent intent = new Intent(context, ExoPlayerActivity.class);
            intent.putExtra("videoPath", storyVideo.getVideoLink());
            context.startActivity(intent);
        });
        // The position given to the listener is the one captured when this row was bound.
        holder.itemView.setOnClickListener(v ->
                onSelectedVideosItemClickListener.onSelectedVideosClick(position, storyVideo.getVideoLink()));
    }

    @Override
    public int getItemCount() {
        return storyVideoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}

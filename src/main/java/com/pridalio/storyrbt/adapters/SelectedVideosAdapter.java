/*
 * Shows the videos picked for a story as thumbnails in a RecyclerView, loading each image from the
 * video's link. Tapping either the play icon or the rest of the row reports the same position and
 * link to the supplied listener. The list is the caller's own, so the caller must notify this
 * adapter after adding or removing videos.
 */
package com.pridalio.storyrbt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.StoryVideo;
import com.pridalio.storyrbt.viewholders.VideoViewHolder;

import java.util.List;

public class SelectedVideosAdapter extends RecyclerView.Adapter<VideoViewHolder> {

    private Context context;
    private List<StoryVideo> storyVideoList;
    private OnRecyclerItemClickListener.onSelectedVideosItemClickListener onSelectedVideosItemClickListener;

    public SelectedVideosAdapter(Context context, List<StoryVideo> storyVideoList,
                                 OnRecyclerItemClickListener.onSelectedVideosItemClickListener onSelectedVideosItemClickListener) {
        this.context = context;
        this.storyVideoList = storyVideoList;
        this.onSelectedVideosItemClickListener = onSelectedVideosItemClickListener;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v1 =
                LayoutInflater.from(context).inflate(R.layout.item_story_video, parent, false);
        return new VideoViewHolder(v1);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        StoryVideo storyVideo = storyVideoList.get(position);
        // The thumbnail is fetched from the video link itself with the flag set to true, which the
        // pager adapter also passes for video thumbnails.
        ImageUtils.downloadImage(context, storyVideoList.get(position).getVideoLink(), holder.rivVideo, true);
        // Both handlers capture the position from this bind rather than reading it at tap time, so
        // a row that moves without being rebound reports its old index.
        holder.ivPlayStory.setOnClickListener(view -> onSelectedVideosItemClickListener.onSelectedVideosClick(position, storyVideo.getVideoLink()));
        holder.itemView.setOnClickListener(view -> onSelectedVideosItemClickListener.onSelectedVideosClick(position, storyVideo.getVideoLink()));
    }

    @Override
    public int getItemCount() {
        return storyVideoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one layout, so the default type of 0 applies.
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are not stable here; the default returns RecyclerView.NO_ID.
        return super.getItemId(position);
    }
}

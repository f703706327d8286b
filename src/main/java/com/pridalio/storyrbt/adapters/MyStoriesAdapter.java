/*
 * Shows a user's stories in a RecyclerView, either as their own stories or as stories copied from
 * another user, with one layout for the whole list chosen by the myStoryLayout flag. Each row
 * holds a ViewPager of the story's videos, backed by SlidingVideosAdapter with this adapter as its
 * click listener, so a tapped video opens ExoPlayerActivity. Filtering searches storiesTempList
 * and writes the matches back into storiesList in place. The data observer retakes that snapshot
 * on every notifyDataSetChanged except the one fired by publishResults, which would otherwise
 * shrink the snapshot to the filtered subset.
 */
package com.pridalio.storyrbt.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.Story;
import com.pridalio.storyrbt.ui.activities.ExoPlayerActivity;
import com.pridalio.storyrbt.viewholders.MyCopiedStoriesViewHolder;
import com.pridalio.storyrbt.viewholders.MyStoriesViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyStoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnRecyclerItemClickListener.onStoryVideoItemClickListener, Filterable {

    private Context context;
    private boolean myStoryLayout;
    /**
     * View type codes; getItemViewType returns the same one for every row, so a single adapter
     * never mixes the two layouts.
     */
    private static int TYPE_MY_STORY = 0, TYPE_COPIED_STORY = 1;
    /**
     * storiesList is the shown list and is cleared and refilled in place by filtering;
     * storiesTempList is the snapshot the filter searches, taken again whenever the caller reports
     * new data.
     */
    private List<Story> storiesTempList, storiesList;
    /**
     * True only while publishResults calls notifyDataSetChanged. The observer reads it
     * synchronously inside that call and so keeps the old snapshot.
     */
    private boolean publishing = false;
    /**
     * Receives options-menu taps with the row's adapter position and the menu icon view, which can
     * serve as a popup anchor.
     */
    private OnRecyclerItemClickListener.onMyStoriesItemClickListener onMyStoriesItemClickListener;

    /**
     * Keeps a reference to the caller's list rather than a copy, so filtering clears and refills
     * the caller's own list; only the search snapshot is copied.
     */
    public MyStoriesAdapter(Context context, List<Story> storiesList,
                            boolean myStoryLayout, OnRecyclerItemClickListener.onMyStoriesItemClickListener onMyStoriesItemClickListener) {
        this.context = context;
        this.storiesList = storiesList;
        this.myStoryLayout = myStoryLayout;
        this.storiesTempList = new ArrayList<>(storiesList);
        this.onMyStoriesItemClickListener = onMyStoriesItemClickListener;
        // onChanged fires for notifyDataSetChanged only, not for item-range notifications, so
        // callers must use notifyDataSetChanged after changing the list for the filter to see the
        // new data.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (!publishing)
                    storiesTempList = new ArrayList<>(MyStoriesAdapter.this.storiesList);
            }
        });
    }

    @NonNull
    @org.jetbrains.annotations.NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull @org.jetbrains.annotations.NotNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == TYPE_MY_STORY) {
            View v1 =
                    LayoutInflater.from(context).inflate(R.layout.item_story, parent, false);
            vh = new MyStoriesViewHolder(v1);
        } else {
            View v2 = LayoutInflater.from(context).inflate(R.layout.item_copied_story, parent, false);
            vh = new MyCopiedStoriesViewHolder(v2);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull @org.jetbrains.annotations.NotNull RecyclerView.ViewHolder holder, int position) {
        // Both branches set the default badge, title and video pager; only the copied layout also
        // shows the source user's picture and name.
        Story story = storiesList.get(position);
        if (getItemViewType(position) == TYPE_MY_STORY) {
            MyStoriesViewHolder holder1 = (MyStoriesViewHolder) holder;
            if (story.getIsDefault()) {
                holder1.tvDefaultRbt.setVisibility(View.VISIBLE);
            } else {
                holder1.tvDefaultRbt.setVisibility(View.GONE);
            }
            holder1.tvText.setText(story.getTitle());
            setupVideosViewPager(holder1.vpStoryVideos, story);
            holder1.tlDots.setVisibility(View.GONE);
            // The position is read when the tap happens, not captured at bind time, so it follows
            // later moves; it is RecyclerView.NO_POSITION (-1) if the holder is no longer bound.
            holder1.ivOptionsMenu.setOnClickListener(view -> onMyStoriesItemClickListener.onStoryOptionsMenuClick(holder.getAdapterPosition(), holder1.ivOptionsMenu));
        } else {
            MyCopiedStoriesViewHolder holder1 = (MyCopiedStoriesViewHolder) holder;
            if (story.getIsDefault()) {
                holder1.tvDefaultRbt.setVisibility(View.VISIBLE);
            } else {
                holder1.tvDefaultRbt.setVisibility(View.GONE);
            }
            // The profile image is only loaded when a URL is present; with no URL the recycled
            // view is reset to the default avatar.
            if (story.getCopiedFromProfileUrl() != null) {
                ImageUtils.downloadImage(context, story.getCopiedFromProfileUrl(), holder1.civProfilePicture, false);
            } else {
                holder1.civProfilePicture.setImageResource(R.drawable.user);
            }
            // A missing name part is left out rather than shown as the word "null".
            holder1.tvName.setText(((story.getCopiedFromFirstName() != null ? story.getCopiedFromFirstName() : "") + " " + (story.getCopiedFromLastName() != null ? story.getCopiedFromLastName() : "")).trim());
            holder1.tvText.setText(story.getTitle());
            setupVideosViewPager(holder1.vpStoryVideos, story);
            holder1.tlDots.setVisibility(View.GONE);
            holder1.ivOptionsMenu.setOnClickListener(view -> onMyStoriesItemClickListener.onStoryOptionsMenuClick(holder.getAdapterPosition(), holder1.ivOptionsMenu));
        }
    }

    /**
     * Rebuilds the pager on every bind. A 50 px side padding with clipping off lets the
     * neighbouring pages show at the edges, and a 10 px margin separates the pages.
     */
    private void setupVideosViewPager(ViewPager vpStoryVideos, Story story) {
        // A new pager adapter per bind replaces the one left on a recycled view by an earlier
        // story; passing this adapter routes video taps to onStoryVideoClick.
        vpStoryVideos.setAdapter(new SlidingVideosAdapter(context, story.getVideos(), this, false));
        vpStoryVideos.setClipToPadding(false);
        vpStoryVideos.setPadding(50, 0, 50, 0);
        vpStoryVideos.setPageMargin(10);
        // The listener added on an earlier bind is removed first, so recycled pagers keep only one.
        vpStoryVideos.clearOnPageChangeListeners();
        vpStoryVideos.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffSetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return storiesList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Depends only on the constructor flag; the position is ignored.
        if (myStoryLayout) {
            return TYPE_MY_STORY;
        } else {
            return TYPE_COPIED_STORY;
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * The video id is ignored; only the URL is handed to the player screen.
     */
    @Override
    public void onStoryVideoClick(int videoId, String videoUrl) {
        goToExoPlayerActivity(videoUrl);
    }

    private void goToExoPlayerActivity(String videoUrl) {
        Intent intent = new Intent(context, ExoPlayerActivity.class);
        // The player screen reads the URL under the "videoPath" key, so both sides must use the
        // same key.
        intent.putExtra("videoPath", videoUrl);
        context.startActivity(intent);
    }

    @Override
    public Filter getFilter() {
        return storiesFilter;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so the
     * shown list is only touched on the UI thread.
     */
    private Filter storiesFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<Story> filteredList = new ArrayList<>();
            // A null or empty query returns the whole snapshot. A query of only spaces, such as "
            // ", has length 2 but trims to "", and the empty pattern finds a match in every title,
            // so it also returns everything.
            if (charSequence == null || charSequence.length() == 0) {
                filteredList.addAll(storiesTempList);
            } else {
                String filterPattern = charSequence.toString().toLowerCase().trim();
                for (Story story : storiesTempList) {
                    // The name is searched only when both parts are present, as "first last". For
                    // example, the query "na sm" finds "Ana Smith" because it matches across the
                    // joining space.
                    if (story.getCopiedFromFirstName() != null && story.getCopiedFromLastName() != null) {
                        String fullName = String.format("%s %s", story.getCopiedFromFirstName(), story.getCopiedFromLastName());
                        if (story.getCopiedFromFirstName() != null) {
                            // Pattern.quote makes the trimmed query match as literal text, so
                            // characters like "." or "(" are not treated as regex syntax.
                            Pattern pattern = Pattern.compile(Pattern.quote(filterPattern), Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(fullName);
                            // The contains check keeps a story that matches on both name and title
                            // from being added twice; the title check below repeats it.
                            if (matcher.find() && !filteredList.contains(story)) {
                                filteredList.add(story);
                            }
                        }
                    }
                    Pattern pattern = Pattern.compile(Pattern.quote(filterPattern), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(story.getTitle());
                    if (matcher.find() && !filteredList.contains(story)) {
                        filteredList.add(story);
                    }
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Cleared in place so the adapter keeps its reference to the same list object; a null
            // result leaves the list empty.
            storiesList.clear();
            if (filterResults.values != null)
                storiesList.addAll((List<Story>) filterResults.values);
            // The flag must be set before notifyDataSetChanged and reset right after, because the
            // observer runs inside that call.
            publishing = true;
            MyStoriesAdapter.this.notifyDataSetChanged();
            publishing = false;
        }
    };
}

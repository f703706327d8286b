/*
 * Shows one category's videos in a two-column grid and lets the user pick some of them to send on.
 * The select label has two roles: with nothing picked, it switches the grid into selection mode;
 * once videos are picked, it gathers their file paths and IDs, checks that their rounded durations
 * add up to at most 31 seconds, and opens OtherActivity with SelectedVideosFragment. Taps go
 * through onSelectedVideosClick, which keeps each video's flag, selectedVideos, the static ID list
 * and the static count in step. Cancel and onDestroy reset the static state, which would otherwise
 * outlive this fragment instance.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.VideosToSelectAdapter;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.Category;
import com.pridalio.storyrbt.pojo.StoryVideo;
import com.pridalio.storyrbt.ui.activities.OtherActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SpecificCategoryFragment extends Fragment implements OnRecyclerItemClickListener.onSelectedVideosItemClickListener {
    private AppCompatImageView ivBack;
    private AppCompatTextView tvSelect, actvTextMyStories, tvCancel, tvCountUpdate;
    private RecyclerView rvCategoryDetails;
    private Category category;
    /**
     * Static, so the value is shared by all instances; it also decides which role the select label
     * plays and what text onResume gives it.
     */
    public static int selectedCount = 0;
    private VideosToSelectAdapter videosToSelectAdapter;
    private List<StoryVideo> videos, selectedVideos;
    private List<File> videoPathsList;
    private int totalVideosToCompressCount = 0;
    private int compressedVideosCount = 0;
    /**
     * Static list of picked video IDs, recreated empty in init each time the view is built.
     */
    public static List<Integer> selectedVideosIdsList;
    /**
     * Declared as an ArrayList because putIntegerArrayListExtra requires one.
     */
    private ArrayList<Integer> videoIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = (Category) getArguments().getSerializable("category'");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_specific_category, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setLayoutListeners();
        initVideosRecyclerView();
        // populateData comes last because it notifies the adapter that initVideosRecyclerView has
        // just created.
        populateData();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the count is static, returning to this screen with videos still picked restores
        // the "next" label.
        if (selectedCount > 0)
            tvSelect.setText(getString(R.string.text_next));
    }

    private void populateData() {
        actvTextMyStories.setText(category.getCategoryName());
        videos.clear();
        videos.addAll(category.getVideoList());
        videosToSelectAdapter.notifyDataSetChanged();
    }

    private void setLayoutListeners() {
        ivBack.setOnClickListener(v -> requireActivity().finish());
        tvSelect.setOnClickListener(v -> {
            if (selectedCount == 0) {
                tvSelect.setText(getString(R.string.text_next));
                // When selection starts the counter shows, for example, "0/6" followed by the
                // selected text for six videos.
                tvCountUpdate.setText("0" + "/" + videos.size() + " " + getString(R.string.selected));
                actvTextMyStories.setVisibility(View.INVISIBLE);
                tvCancel.setVisibility(View.VISIBLE);
                tvCountUpdate.setVisibility(View.VISIBLE);

                videosToSelectAdapter.isSelectionEnabled = true;
                videosToSelectAdapter.notifyDataSetChanged();
            } else {
                // The lists are cleared before they are rebuilt, so tapping repeatedly does not
                // pile up duplicate paths or IDs.
                videoPathsList.clear();
                videoIds.clear();
                List<String> selectedUris = new ArrayList<>();
                long totalDuration = 0;

                //Selected Videos Validation
                for (StoryVideo video : selectedVideos) {
                    selectedUris.add(video.getVideoLink());
                    // Each duration is rounded to whole seconds and then converted to
                    // milliseconds; 12.4 s and 18.6 s give 12000 + 19000 = 31000, which still
                    // passes.
                    totalDuration = totalDuration + Math.round(video.getVideoDuration()) * 1000L;
                    File file = new File(video.getVideoLink());
                    videoPathsList.add(file);
                    videoIds.add(video.getId());
                }
                if (isVideosDurationSumValid(totalDuration)) goToSelectedVideosFragment();
                else {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.ERROR_TYPE);
                    sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
                    sweetAlertDialog.setTitleText(getString(R.string.max_videos_duration_reached));
                    sweetAlertDialog.setCancelable(false);
                    sweetAlertDialog.show();
                    sweetAlertDialog.setConfirmText(getString(R.string.ok));
                    sweetAlertDialog.setConfirmClickListener(dialog -> dialog.dismiss());
                }
            }
        });
        tvCancel.setOnClickListener(v -> {
            actvTextMyStories.setVisibility(View.VISIBLE);
            tvCancel.setVisibility(View.INVISIBLE);
            tvCountUpdate.setVisibility(View.INVISIBLE);
            tvSelect.setText(getString(R.string.text_select));

            // Leaving selection mode clears every piece of selection state and unflags all videos,
            // so that the grid redraws with no marks.
            videosToSelectAdapter.isSelectionEnabled = false;
            selectedCount = 0;
            selectedVideosIdsList.clear();
            selectedVideos.clear();
            videoIds.clear();

            for (StoryVideo video : videos) {
                video.setSelected(false);
            }
            videosToSelectAdapter.notifyDataSetChanged();
        });
    }

    private void initVideosRecyclerView() {
        // The guard keeps an adapter that is already attached instead of replacing it.
        if (rvCategoryDetails.getAdapter() == null) {
            rvCategoryDetails.setLayoutManager(new GridLayoutManager(requireContext(), 2));
            videosToSelectAdapter = new VideosToSelectAdapter(requireContext(), videos, this);
            rvCategoryDetails.setAdapter(videosToSelectAdapter);
        }
    }

    private void init(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        actvTextMyStories = view.findViewById(R.id.actvTextMyStories);
        tvSelect = view.findViewById(R.id.tv_select);
        rvCategoryDetails = view.findViewById(R.id.rv_category_details);
        tvCancel = view.findViewById(R.id.tv_cancel);
        tvCountUpdate = view.findViewById(R.id.tv_count_update);

        videos = new ArrayList<>();
        videoPathsList = new ArrayList<>();
        selectedVideos = new ArrayList<>();
        videoIds = new ArrayList<>();
        selectedVideosIdsList = new ArrayList<>();
    }

    @Override
    public void onSelectedVideosClick(int position, String videoLink) {
        StoryVideo video = videos.get(position);

        // Taps only change the selection while selection mode is on; otherwise a hint toast is
        // shown.
        if (videosToSelectAdapter.isSelectionEnabled) {
            if (video.isSelected()) {
                video.setSelected(false);
                selectedCount--;
                // Looking up the position first makes remove(int) drop the matching ID rather than
                // treating the ID's value as a list position.
                selectedVideosIdsList.remove(selectedVideosIdsList.indexOf(video.getId()));
                selectedVideos.remove(video);
            } else {
                video.setSelected(true);
                selectedCount++;
                // The contains checks stop a video or ID from being added twice if its flag and
                // the lists ever disagree.
                if (!selectedVideosIdsList.contains(video.getId()))
                    selectedVideosIdsList.add(video.getId());

                if (!selectedVideos.contains(video))
                    selectedVideos.add(video);

            }
            // With two of six videos picked, the text reads "2/6 " followed by the selected
            // string.
            tvCountUpdate.setText(String.format("%s/%d " + getString(R.string.selected), selectedCount, videos.size()));
            videosToSelectAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(requireContext(), R.string.enable_selection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static state is cleared here so that the next instance starts with nothing selected.
        selectedCount = 0;
        selectedVideosIdsList.clear();
    }

    private void goToSelectedVideosFragment() {
        Intent intent = new Intent(requireContext(), OtherActivity.class);
        intent.putExtra("fragmentName", SelectedVideosFragment.class.getName());
        // The extras use the same key names ("videoPath", "categoryId", "fromCategories",
        // "videoIds") that SpecificCallersFragment reads from its arguments.
        intent.putExtra("videoPath", (Serializable) videoPathsList);
        intent.putExtra("categoryId", category.getCategoryId());
        intent.putExtra("fromCategories", true);
        intent.putIntegerArrayListExtra("videoIds", videoIds);
        startActivityForResult(intent, 2);
    }

    private boolean isVideosDurationSumValid(long totalDuration) {
        // The limit is 31000 ms inclusive, and the sum is built from durations already rounded to
        // whole seconds.
        return totalDuration <= 31000L;
    }

}

/*
 * Lists the video files passed in the arguments, plays a video in ExoPlayerActivity when it is
 * tapped, and requires a story title before moving on. Proceed forwards five values to
 * SetVideoRBTFragment in lyt_other_frame: the category id, the file list, the trimmed title, the
 * fromCategories flag and the video ids, all but the title passed through unchanged. The argument
 * values are read once in onCreate and used by both the list setup and the Proceed handler.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.emoji.widget.EmojiEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.SelectedVideosAdapter;
import com.pridalio.storyrbt.common.LoadFragment;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.StoryVideo;
import com.pridalio.storyrbt.ui.activities.ExoPlayerActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives item taps from SelectedVideosAdapter through onSelectedVideosClick.
 */
public class SelectedVideosFragment extends Fragment implements OnRecyclerItemClickListener.onSelectedVideosItemClickListener {

    private AppCompatImageView ivBack;
    private AppCompatTextView tvProceed;
    private EmojiEditText etStoryTitle;
    private RecyclerView rvSelectedVideos;

    private SelectedVideosAdapter selectedVideosAdapter;

    /**
     * Read with getInt, which returns 0 when the key is absent, and stored in boxed form.
     */
    private Integer categoryId;
    /**
     * Serializable list stored under "videoPath". initSelectedVideosRecyclerView iterates over it,
     * so the arguments must contain it.
     */
    private List<File> videoPathsList;
    private boolean fromLibraryCategories;
    /**
     * Never read here; the list is only forwarded to SetVideoRBTFragment.
     */
    private ArrayList<Integer> videoIds;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getInt("categoryId");
            videoPathsList = (List<File>) getArguments().getSerializable("videoPath");
            fromLibraryCategories = getArguments().getBoolean("fromCategories");
            videoIds = getArguments().getIntegerArrayList("videoIds");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_selected_videos, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
        // The listeners are set first, then the list, which relies on videoPathsList having been
        // read in onCreate.
        initSelectedVideosRecyclerView();

    }

    private void setLayoutListeners() {

        ivBack.setOnClickListener(v -> {
            // Finishes the hosting activity instead of popping back to an earlier fragment.
            requireActivity().finish();
        });
        tvProceed.setOnClickListener(v -> {
            // The emptiness check runs on the trimmed text, so a title of only spaces is refused.
            if (TextUtils.isEmpty(etStoryTitle.getText().toString().trim())) {
                etStoryTitle.setError(getString(R.string.required_field));
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("categoryId", categoryId);
                bundle.putSerializable("videoPath", (Serializable) videoPathsList);
                bundle.putString("storyTitle", etStoryTitle.getText().toString().trim());
                bundle.putBoolean("fromCategories", fromLibraryCategories);
                bundle.putIntegerArrayList("videoIds", videoIds);
                // SetVideoRBTFragment receives the same keys this fragment read, plus
                // "storyTitle".
                LoadFragment.loadFragmentWithData(new SetVideoRBTFragment(), SetVideoRBTFragment.class.getName(), requireActivity(), bundle, R.id.lyt_other_frame);
            }
        });
    }

    private void initSelectedVideosRecyclerView() {
        List<StoryVideo> list = new ArrayList<>();
        // Each file becomes a StoryVideo whose path has one leading slash removed. For example,
        // "/storage/emulated/0/a.mp4" becomes "storage/emulated/0/a.mp4". The other constructor
        // values are fixed.
        for (File file : videoPathsList) {
            String path = file.getAbsolutePath();
            String partialPath = "";
            boolean startWithSlash = path.substring(0, 1).equals("/");
            if (startWithSlash) {
                partialPath = path.substring(1);
            } else {
                partialPath = path;
            }
            list.add(new StoryVideo(0, partialPath, 0.0, 1));
        }
        rvSelectedVideos.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        // This fragment is passed to the adapter as the click listener, so taps arrive in
        // onSelectedVideosClick.
        selectedVideosAdapter = new SelectedVideosAdapter(requireContext(), list, SelectedVideosFragment.this);
        rvSelectedVideos.setAdapter(selectedVideosAdapter);
    }

    private void init(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        tvProceed = view.findViewById(R.id.tv_proceed);
        etStoryTitle = view.findViewById(R.id.et_story_title);
        rvSelectedVideos = view.findViewById(R.id.rv_selected_videos);
    }

    @Override
    public void onSelectedVideosClick(int index, String filePath) {
        Intent intent = new Intent(requireContext(), ExoPlayerActivity.class);
        intent.putExtra("videoPath", filePath);
        startActivity(intent);
    }
}

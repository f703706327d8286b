/*
 * Lists the stories returned by MyStoriesViewModel.getMyStories with the adapter's flag set to
 * true, and offers delete, reassign and a set or remove default toggle per story from a popup
 * menu. onResume refetches each time, showing a shimmer only while storiesList is empty. The list
 * observer refills that same list and builds the adapter on the first success or notifies it
 * later. The default toggle passes from a confirm dialog to a progress dialog kept in the
 * sweetAlertDialog field, then to StoryViewModel.setDefaultStory. Its observer closes that dialog
 * and, on success, shows the returned message and reloads the list.
 */
package com.pridalio.storyrbt.ui.fragments.mainfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.MyStoriesAdapter;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.Story;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.DeleteReassignStoryFragment;
import com.pridalio.storyrbt.viewmodels.MyStoriesViewModel;
import com.pridalio.storyrbt.viewmodels.StoryViewModel;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MyStoriesFragment extends Fragment implements OnRecyclerItemClickListener.onMyStoriesItemClickListener {

    private RecyclerView rvStories;
    private ShimmerFrameLayout shimmerMyStories;
    private List<Story> storiesList;
    public MyStoriesAdapter myStoriesAdapter;
    private MyStoriesViewModel myStoriesViewModel;
    private StoryViewModel storyViewModel;
    /**
     * Refers first to the confirm prompt and then to the progress dialog, which callSetDefaultAPI
     * dismisses on no network and the setDefault observer dismisses on a response.
     */
    private SweetAlertDialog sweetAlertDialog;
    private AppCompatTextView tvMyStories;

    public MyStoriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_stories, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
    }

    private void init(View view) {

        tvMyStories = view.findViewById(R.id.tv_my_stories);
        rvStories = view.findViewById(R.id.rv_stories);
        shimmerMyStories = view.findViewById(R.id.shimmer_my_stories);

        storiesList = new ArrayList<>();

        // Both view models are scoped to the fragment and observed with the view lifecycle, so
        // after view recreation the same view models feed new observers and a fresh empty list.
        myStoriesViewModel = new ViewModelProvider(this).get(MyStoriesViewModel.class);
        myStoriesViewModel.init();

        myStoriesViewModel.getMyStoriesLiveData().observe(getViewLifecycleOwner(), response -> {
            // Any delivery, including a null response, hides the shimmer while no stories are
            // shown; once items exist the shimmer is never started, so nothing needs hiding.
            if (storiesList.size() == 0) {
                shimmerMyStories.stopShimmer();
                shimmerMyStories.setVisibility(View.GONE);
                rvStories.setVisibility(View.VISIBLE);
            }
            if (response == null) return;
            // Only a 200 with data updates the list and only a 500 shows the server error dialog;
            // a null status or another code leaves the screen as it is.
            if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                if (response.getData() != null) {
                    // Refilling in place keeps the list object the adapter was created with; e.g.
                    // a first 200 with two stories creates the adapter, and a later one with five
                    // only calls notifyDataSetChanged.
                    storiesList.clear();
                    storiesList.addAll(response.getData().getStoryList());
                    if (rvStories.getAdapter() == null) {
                        setupStoriesRecyclerView();
                    } else {
                        myStoriesAdapter.notifyDataSetChanged();
                    }
                }
            } else if (response.getStatusCode() != null && response.getStatusCode() == 500) {
                Utils.showServerErrorDialog(requireActivity());
            }
        });

        storyViewModel = new ViewModelProvider(this).get(StoryViewModel.class);
        storyViewModel.init();

        storyViewModel.setDefaultStoryLiveData().observe(getViewLifecycleOwner(), response -> {
            // Dismisses the progress dialog held in the field before any check, so it closes on
            // null and failed responses too.
            sweetAlertDialog.dismiss();
            if (response == null) return;
            if (response.getStatusCode() != null && response.getStatusCode() == 200 && response.getData() != null) {
                // A local dialog shadowing the field, so the field still names the dismissed
                // progress dialog.
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
                sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
                sweetAlertDialog.setTitleText(response.getData().getMessage());
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.setConfirmText(getString(R.string.ok));
                sweetAlertDialog.show();
                sweetAlertDialog.setConfirmClickListener(dialog -> {
                    dialog.dismiss();
                });
                // Reloads the stories so the new default state appears; the reload runs as soon as
                // the success dialog is shown.
                callGetMyStoriesAPI();
            }
        });
    }

    private void setupStoriesRecyclerView() {
        rvStories.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        myStoriesAdapter = new MyStoriesAdapter(requireContext(), storiesList, true, this);
        rvStories.setAdapter(myStoriesAdapter);
    }

    @Override
    public void onStoryItemClick(int position) {
    }

    @Override
    public void onStoryOptionsMenuClick(int position, AppCompatImageView ivMenu) {
        Story story = storiesList.get(position);
        PopupMenu popupMenu = new PopupMenu(requireContext(), ivMenu);
        popupMenu.inflate(R.menu.story_menu);
        // Only the third menu item's title changes with the story's state, and the handler
        // compares titles, so the set and remove strings must match in both places.
        if (story.getIsDefault()) {
            popupMenu.getMenu().getItem(2).setTitle(getString(R.string.text_remove_default));
        } else {
            popupMenu.getMenu().getItem(2).setTitle(getString(R.string.text_set_default));
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            Intent intent = new Intent(requireContext(), OtherActivity.class);
            intent.putExtra("fragmentName", DeleteReassignStoryFragment.class.getName());
            // The intent is built for every choice; delete and reassign start it with delete set
            // to true or false.
            intent.putExtra("story", story);
            if (item.getTitle().equals(getString(R.string.text_delete_story))) {
                intent.putExtra("delete", true);
                startActivity(intent);
            } else if (item.getTitle().equals(getString(R.string.text_reassign_story))) {
                intent.putExtra("delete", false);
                startActivity(intent);
            } else if (item.getTitle().equals(getString(R.string.text_set_default)) ||
                    item.getTitle().equals(getString(R.string.text_remove_default))) {
                sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.NORMAL_TYPE);
                sweetAlertDialog.setTitleText(getString(R.string.default_mode));
                if (story.getIsDefault()) {
                    sweetAlertDialog.setContentText(getString(R.string.remove_default_prompt));
                } else {
                    sweetAlertDialog.setContentText(getString(R.string.set_default_prompt));
                }
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.setCancelButton(getString(R.string.No), SweetAlertDialog::dismiss);
                // The confirm action replaces the prompt with a progress dialog before the
                // request, so the observer later dismisses that progress dialog.
                sweetAlertDialog.setConfirmButton(getString(R.string.Yes), dialog -> {
                    sweetAlertDialog.dismiss();
                    sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
                    sweetAlertDialog.setContentText(getString(R.string.setting_story_default));
                    sweetAlertDialog.show();
                    callSetDefaultAPI(story);
                });
                sweetAlertDialog.show();
            }
            // false is returned for every item, so the click is reported as not consumed.
            return false;
        });
        popupMenu.show();
    }

    private void callSetDefaultAPI(Story story) {
        if (!Utils.isNetworkAvailable(requireContext())) {
            // No request is sent without network, so the progress dialog is closed here rather
            // than by the observer.
            sweetAlertDialog.dismiss();
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("storyID", story.getId());
                // The flag is inverted before sending; a story that is not default is sent with
                // isDefault true.
                jsonObject.put("isDefault", !story.getIsDefault());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(Utils.mediaType(), jsonObject.toString());
            storyViewModel.setDefaultStory(requestBody);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on each resume also picks up changes made in DeleteReassignStoryFragment once
        // its activity returns.
        callGetMyStoriesAPI();
    }

    private void callGetMyStoriesAPI() {
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            if (storiesList.size() == 0) {
                shimmerMyStories.startShimmer();
                shimmerMyStories.setVisibility(View.VISIBLE);
                rvStories.setVisibility(View.GONE);
            }
            myStoriesViewModel.getMyStories();
        }
    }

    private void setLayoutListeners() {
    }

}

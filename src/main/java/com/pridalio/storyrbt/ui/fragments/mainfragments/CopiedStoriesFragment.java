/*
 * Lists the stories returned by MyStoriesViewModel.getMyCopiedStories and lets each one be
 * deleted, reassigned or toggled as default from a popup menu. Every onResume refetches the list,
 * showing a shimmer only while nothing is loaded, and the list observer refills storiesList and
 * creates or notifies the adapter. Delete and reassign open DeleteReassignStoryFragment in
 * OtherActivity, so coming back resumes this fragment and triggers a refetch. The default toggle
 * runs through a confirm dialog, then a progress dialog held in the sweetAlertDialog field, then a
 * request through StoryViewModel. That view model's observer dismisses the progress dialog, shows
 * the server message and reloads the list on success.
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

public class CopiedStoriesFragment extends Fragment implements OnRecyclerItemClickListener.onMyStoriesItemClickListener {

    private RecyclerView rvCopiedStories;
    private ShimmerFrameLayout shimmerCopiedStories;
    private List<Story> storiesList;
    public MyStoriesAdapter myStoriesAdapter;
    private StoryViewModel storyViewModel;
    private MyStoriesViewModel myStoriesViewModel;
    /**
     * Holds whichever dialog is current in the set-default flow: first the confirm prompt, then
     * the progress dialog that callSetDefaultAPI or the setDefault observer dismisses.
     */
    private SweetAlertDialog sweetAlertDialog;

    public CopiedStoriesFragment() {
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
        View view = inflater.inflate(R.layout.fragment_copied_stories, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
    }

    private void init(View view) {

        rvCopiedStories = view.findViewById(R.id.rv_copied_stories);
        shimmerCopiedStories = view.findViewById(R.id.shimmer_copied_stories);

        storiesList = new ArrayList<>();

        myStoriesViewModel = new ViewModelProvider(this).get(MyStoriesViewModel.class);
        myStoriesViewModel.init();

        // On a 200 with data the list is refilled in place, so the adapter built on the first
        // success keeps reading the same list; a 500 shows the server error dialog, and a null or
        // any other status changes nothing.
        myStoriesViewModel.getMyCopiedStoriesLiveData().observe(getViewLifecycleOwner(), response -> {
            // Ends loading on any delivery, null included, when no stories are shown yet.
            if (storiesList.size() == 0) {
                shimmerCopiedStories.stopShimmer();
                shimmerCopiedStories.setVisibility(View.GONE);
                rvCopiedStories.setVisibility(View.VISIBLE);
            }
            if (response == null) return;
            if (response.getStatusCode() != null && response.getStatusCode() == 200) {
                if (response.getData() != null) {
                    storiesList.clear();
                    storiesList.addAll(response.getData().getStoryList());
                    if (rvCopiedStories.getAdapter() == null) {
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
            // The progress dialog stored in the field is dismissed first, whatever the response
            // holds.
            sweetAlertDialog.dismiss();
            if (response == null) return;
            if (response.getStatusCode() != null && response.getStatusCode() == 200 && response.getData() != null) {
                // This local dialog shadows the field, which keeps pointing at the progress dialog
                // that was just dismissed.
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
                sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
                sweetAlertDialog.setTitleText(response.getData().getMessage());
                sweetAlertDialog.setCancelable(false);
                sweetAlertDialog.setConfirmText(getString(R.string.ok));
                sweetAlertDialog.show();
                sweetAlertDialog.setConfirmClickListener(dialog -> {
                    dialog.dismiss();
                });
                // Reloads the list so the changed default flag shows; it runs right after the
                // success dialog appears, without waiting for its confirm.
                callGetMyCopiedStoriesAPI();
            }
        });
    }

    private void setupStoriesRecyclerView() {
        rvCopiedStories.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        // The flag is false here, while MyStoriesFragment passes true to the same adapter class.
        myStoriesAdapter = new MyStoriesAdapter(requireContext(), storiesList, false, this);
        rvCopiedStories.setAdapter(myStoriesAdapter);
    }

    @Override
    public void onStoryItemClick(int position) {
    }

    @Override
    public void onStoryOptionsMenuClick(int position, AppCompatImageView ivMenu) {
        Story story = storiesList.get(position);
        PopupMenu popupMenu = new PopupMenu(requireContext(), ivMenu);
        popupMenu.inflate(R.menu.story_menu);
        // The third menu item is retitled to match the story's current state; the click handler
        // matches items by title, so these strings must stay equal to the ones it compares.
        if (story.getIsDefault()) {
            popupMenu.getMenu().getItem(2).setTitle(getString(R.string.text_remove_default));
        } else {
            popupMenu.getMenu().getItem(2).setTitle(getString(R.string.text_set_default));
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            Intent intent = new Intent(requireContext(), OtherActivity.class);
            intent.putExtra("fragmentName", DeleteReassignStoryFragment.class.getName());
            // Each menu choice builds the same intent, but only delete and reassign start it, and
            // the delete extra tells them apart.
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
                // Confirming swaps the prompt for a progress dialog before sending the request, so
                // the field refers to the dialog the response observer will dismiss.
                sweetAlertDialog.setConfirmButton(getString(R.string.Yes), dialog -> {
                    sweetAlertDialog.dismiss();
                    sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
                    sweetAlertDialog.setContentText(getString(R.string.setting_story_default));
                    sweetAlertDialog.show();
                    callSetDefaultAPI(story);
                });
                sweetAlertDialog.show();
            }
            // Returns false for every item, reporting the click as not consumed.
            return false;
        });
        popupMenu.show();
    }

    private void callSetDefaultAPI(Story story) {
        if (!Utils.isNetworkAvailable(requireContext())) {
            // With no network no response will arrive, so the progress dialog already showing is
            // dismissed here.
            sweetAlertDialog.dismiss();
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("storyID", story.getId());
                // Sends the opposite of the current flag; a story with isDefault true gives
                // storyID set to its id and isDefault false.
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
        // Refetching on every resume also refreshes the list after returning from the delete or
        // reassign screen.
        callGetMyCopiedStoriesAPI();
    }

    private void callGetMyCopiedStoriesAPI() {
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            if (storiesList.size() == 0) {
                shimmerCopiedStories.startShimmer();
                shimmerCopiedStories.setVisibility(View.VISIBLE);
                rvCopiedStories.setVisibility(View.GONE);
            }
            myStoriesViewModel.getMyCopiedStories();
        }
    }

    private void setLayoutListeners() {
    }

}

/*
 * Lets the user either delete a story or change which contacts it is assigned to, depending on the
 * "delete" argument. The story read from the arguments is shared across the screen: its videos
 * fill a horizontal list that opens a player on tap, and its contacts fill the assignee list,
 * where in reassign mode row taps and the select-all toggle flip each contact's assigned flag in
 * place. The confirm button then sends either a JSON body holding the story ID or a request built
 * from the assigned contacts' user IDs. A blocking progress dialog stays up until the matching
 * view model LiveData replies, and a success dialog appears only for status 200 with data.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.SelectedVideosAdapter;
import com.pridalio.storyrbt.adapters.SpecificCallersAdapter;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.Contact;
import com.pridalio.storyrbt.pojo.ReassignStoryRequest;
import com.pridalio.storyrbt.pojo.Story;
import com.pridalio.storyrbt.ui.activities.ExoPlayerActivity;
import com.pridalio.storyrbt.viewholders.ContactViewHolder;
import com.pridalio.storyrbt.viewmodels.StoryViewModel;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteReassignStoryFragment extends Fragment implements OnRecyclerItemClickListener.onSelectedVideosItemClickListener,
        OnRecyclerItemClickListener.onContactItemClickListener {

    /**
     * The contacts' assigned flags on this object are changed directly by this screen and are the
     * only source for the reassign request.
     */
    private Story story;
    /**
     * False when there are no arguments, which selects reassign mode.
     */
    private boolean deleteStory;
    private Toolbar toolbar;
    private AppCompatImageView ivBack;
    private RecyclerView rvVideos;
    private RecyclerView rvAssignees;
    private Button btnDelete;
    private Button btnCancel;
    private TextView tvTitle;
    private ConstraintLayout constraintLayout;
    private SelectedVideosAdapter selectedVideosAdapter;
    private SpecificCallersAdapter specificCallersAdapter;
    private List<String> selectedAssigneesList;
    private SweetAlertDialog sweetAlertDialog;
    private StoryViewModel storyViewModel;
    private TextView tvSelectAll;
    /**
     * Starts true when every contact is already assigned, and is flipped by each tap on the
     * select-all text.
     */
    private boolean isSelectAll = false;

    public DeleteReassignStoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            story = (Story) getArguments().getSerializable("story");
            deleteStory = getArguments().getBoolean("delete");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_reassign_story, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
        changeLayout();
        initVideosRecyclerView();
        initAssigneesRecyclerView();
    }

    @Override
    public void onResume() {
        // The label switches to deselect-all when the last reassign request held one ID per
        // contact; before any request the list is empty, so this only matches a story with no
        // contacts. Nothing here switches the label back.
        if (selectedAssigneesList != null && selectedAssigneesList.size() == story.getContacts().size()) {
            tvSelectAll.setText(getString(R.string.text_deselect_all));
        }
        super.onResume();
    }

    //Changing Layout Based On Type (Delete Or ReAssign)
    private void changeLayout() {
        // Delete mode keeps the layout's own button text and title and hides the select-all
        // control.
        if (!deleteStory) {
            btnDelete.setText(getString(R.string.text_reassign));
            tvTitle.setText(getString(R.string.text_reassign_story));
            tvSelectAll.setVisibility(View.VISIBLE);
        } else {
            tvSelectAll.setVisibility(View.GONE);
        }
    }

    //Init Assignees List
    private void initAssigneesRecyclerView() {
        // Collects the contacts already assigned; they are the rows in delete mode and decide the
        // starting state of the select-all toggle.
        List<Contact> selectedContacts = new ArrayList<>();
        for (Contact contact: story.getContacts()) {
            if (contact.isAssigned())
                selectedContacts.add(contact);
        }
        // Delete mode lists only the assigned contacts; reassign mode lists every contact of the
        // story.
        if (deleteStory) {
            specificCallersAdapter = new SpecificCallersAdapter(requireContext(), selectedContacts,
                    this, false);
        } else {
            // Because the adapter holds the story's own list, a row position in reassign mode
            // indexes story.getContacts() directly.
            specificCallersAdapter = new SpecificCallersAdapter(requireContext(), story.getContacts(),
                    this, true);
        }
        // A zero change duration makes toggled rows redraw at once instead of cross-fading.
        rvAssignees.getItemAnimator().setChangeDuration(0);
        rvAssignees.setLayoutManager(new LinearLayoutManager(requireContext(),
                LinearLayoutManager.VERTICAL, false));
        rvAssignees.setAdapter(specificCallersAdapter);
        // Runs in both modes, although the control is hidden in delete mode. Example: 3 of 3
        // contacts assigned sets isSelectAll to true, so the next tap unassigns all three. A story
        // with no contacts also passes this check.
        if (selectedContacts.size() == story.getContacts().size()) {
            isSelectAll = true;
            tvSelectAll.setText(getString(R.string.text_deselect_all));
        }
    }

    //Init Related Videos List
    private void initVideosRecyclerView() {
        rvVideos.setLayoutManager(new LinearLayoutManager(requireContext(),
                LinearLayoutManager.HORIZONTAL, false));
        selectedVideosAdapter = new SelectedVideosAdapter(requireContext(),
                story.getVideos(), this);
        rvVideos.setAdapter(selectedVideosAdapter);
    }

    //Adding Listeners To Layout
    private void setLayoutListeners() {
        btnDelete.setOnClickListener(view -> {
            if (deleteStory) {
                callDeleteStoryAPI();
            } else {
                callReassignStoryAPI();
            }
        });

        btnCancel.setOnClickListener(view -> {
            requireActivity().finish();
        });

        //Toggles Assignment Of All Contacts
        tvSelectAll.setOnClickListener(view -> {
            // Every contact is set to the new state rather than each one being inverted; with 2 of
            // 3 assigned and isSelectAll false, one tap assigns all 3.
            isSelectAll = !isSelectAll;
            if (isSelectAll) {
                tvSelectAll.setText(getString(R.string.text_deselect_all));
            } else {
                tvSelectAll.setText(getString(R.string.text_select_all));
            }
            for (Contact contact : story.getContacts()) {
                contact.setAssigned(isSelectAll);
            }
            // Full refresh, since any row may have changed.
            specificCallersAdapter.notifyDataSetChanged();
        });

        ivBack.setOnClickListener(view -> requireActivity().finish());
    }

    //Calling Reassign Story API And Passing List Of Selected Contacts
    private void callReassignStoryAPI() {
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            // Rebuilt on each press from the current flags; the contains check keeps one entry per
            // user ID, so two assigned contacts sharing an ID give one entry. If none are
            // assigned, an empty list is still sent.
            selectedAssigneesList = new ArrayList<>();
            for (Contact contact : story.getContacts()) {
                if (contact.isAssigned() && !selectedAssigneesList.contains(contact.getUserID()))
                    selectedAssigneesList.add(contact.getUserID());
            }
            ReassignStoryRequest reassignStoryRequest = new ReassignStoryRequest();
            reassignStoryRequest.setStoryID(story.getId());
            reassignStoryRequest.setAssignees(selectedAssigneesList);
            // Shown before the request and dismissed by the observer set up in init.
            sweetAlertDialog.show();
            storyViewModel.reassignStory(reassignStoryRequest);
        }
    }

    //Calling Delete Story API And Pass Story ID
    private void callDeleteStoryAPI() {
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            JSONObject requestJson = new JSONObject();
            try {
                // If put throws, the stack trace is printed and the body goes out without the key.
                requestJson.put("storyID", story.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody requestBody = RequestBody.create(Utils.mediaType(), requestJson.toString());
            sweetAlertDialog.show();
            storyViewModel.deleteStory(requestBody);
        }
    }

    //Init Layout Views
    private void init(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        ivBack = view.findViewById(R.id.iv_back);
        rvVideos = view.findViewById(R.id.rv_videos);
        rvAssignees = view.findViewById(R.id.rv_assignees);
        constraintLayout = view.findViewById(R.id.constraintLayout);
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnDelete = view.findViewById(R.id.btn_delete_story);
        tvTitle = view.findViewById(R.id.tv_title);
        tvSelectAll = view.findViewById(R.id.tv_select_all);

        selectedAssigneesList = new ArrayList<>();
        // The non-cancelable progress dialog blocks the screen from the moment a request starts
        // until a response arrives.
        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);

        storyViewModel = new ViewModelProvider(this).get(StoryViewModel.class);
        storyViewModel.init();
        // Dismissal runs for every response, including null or non-200 ones, so the dialog never
        // stays open after a reply; a failure shows nothing further.
        storyViewModel.deleteStoryLiveData().observe(getViewLifecycleOwner(), deleteResponse -> {
            sweetAlertDialog.dismiss();
            if (deleteResponse != null && deleteResponse.getStatusCode() != null &&
                    deleteResponse.getStatusCode() == 200 && deleteResponse.getData() != null) {
                Utils.displaySuccessDialog(getString(R.string.story_deleted), requireActivity());
            }
        });

        storyViewModel.reassignStoryLiveData().observe(getViewLifecycleOwner(), reassignResponse -> {
            sweetAlertDialog.dismiss();
            if (reassignResponse != null && reassignResponse.getStatusCode() != null &&
                    reassignResponse.getStatusCode() == 200 && reassignResponse.getData() != null) {
                Utils.displaySuccessDialog(getString(R.string.story_reassigned), requireActivity());
            }
        });
    }

    //Select Video To Play
    @Override
    public void onSelectedVideosClick(int position, String videoPath) {
        // The path goes to the player as a plain string under "videoPath".
        Intent intent = new Intent(requireContext(), ExoPlayerActivity.class);
        intent.putExtra("videoPath", videoPath);
        startActivity(intent);
    }

    //Select Contact To Reassign
    @Override
    public void onContactItemClick(int position, ContactViewHolder contactViewHolder) {
        // In delete mode the rows are only the assigned contacts, so a position would not match
        // story.getContacts(); taps are therefore ignored there.
        if (!deleteStory) {
            Contact contact = story.getContacts().get(position);
            // Flips the flag on the shared story object and updates only this row's check icon,
            // without notifying the adapter.
            contact.setAssigned(!contact.isAssigned());
            if (contact.isAssigned()) {
                contactViewHolder.ivCheck.setImageResource(R.drawable.ic_check_icon);
            } else {
                contactViewHolder.ivCheck.setImageResource(R.drawable.ic_uncheck_icon);
            }
        }
    }
}

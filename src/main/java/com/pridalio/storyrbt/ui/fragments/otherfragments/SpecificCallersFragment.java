/*
 * Lets the user choose which contacts receive a story, then sends the upload. On resume it first
 * shows contacts cached in the local database, then reads the phone's contacts on a background
 * task, drops duplicate numbers and passes them to ContactsViewModel, whose LiveData reply
 * replaces the list. Done takes one of two paths: it uploads the local video files as multipart
 * parts with progress callbacks, or, when the screen was opened from library categories, it sends
 * a request that names existing video IDs. Both paths need at least one assigned contact. A
 * successful reply shows a dialog, deletes the local video files and restarts MainActivity. The
 * one contacts list is shared by the adapter, the observers and the click handlers, so it is
 * always cleared and refilled in place rather than replaced.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.github.tamir7.contacts.Contacts;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.SpecificCallersAdapter;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.network.ProgressRequestBody;
import com.pridalio.storyrbt.pojo.CategoryStoryRequest;
import com.pridalio.storyrbt.pojo.Contact;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.LocalContact;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.viewholders.ContactViewHolder;
import com.pridalio.storyrbt.viewmodels.ContactsViewModel;
import com.pridalio.storyrbt.viewmodels.UploadStoryViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

/**
 * Implements two callbacks: row taps from the contacts adapter, and per-file progress, error and
 * finish events from ProgressRequestBody during a multipart upload.
 */
public class SpecificCallersFragment extends Fragment implements OnRecyclerItemClickListener.onContactItemClickListener, ProgressRequestBody.UploadCallbacks {
    private AppCompatImageView ivClose;
    private RecyclerView rvSpecificCallers;
    private Button btnSelectAll, btnDone;
    private SpecificCallersAdapter specificCallersAdapter;
    /**
     * Created once in init and handed to the adapter, so every observer and handler must change
     * this same instance and then notify the adapter.
     */
    private List<Contact> contacts;
    private ContactsViewModel contactsViewModel;
    private List<LocalContact> localContactList;
    private boolean isSelectAll = false;
    private List<String> selectedContactUserIds;
    private UploadStoryViewModel uploadStoryViewModel;
    private List<MultipartBody.Part> videosList;
    private List<File> videoPathsList;
    private int categoryId;
    private boolean isDefault;
    private String storyTitle;
    private ConstraintLayout lytUploadImageProgress;
    private RoundCornerProgressBar progressUploadImg;
    private TextView tvProgressValue, tvUploadingText;
    /**
     * A 1-based number for the file now uploading, shown in the progress label; callUploadStoryAPI
     * resets it to 1 on each attempt.
     */
    private int videosCount = 1;
    private SweetAlertDialog sweetAlertDialog;
    /**
     * Chooses the upload path that Done takes: the category request when true, the multipart file
     * upload otherwise.
     */
    private boolean fromLibraryCategories;
    /**
     * IDs of videos that already exist on the server, sent only by the category path.
     */
    private List<Integer> videoIds;
    private SweetAlertDialog uploadSuccessDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These argument keys must match the extras written by the screen that opens this one;
        // without arguments every field keeps its default.
        if (getArguments() != null) {
            categoryId = getArguments().getInt("categoryId");
            videoPathsList = (List<File>) getArguments().getSerializable("videoPath");
            storyTitle = getArguments().getString("storyTitle");
            isDefault = getArguments().getBoolean("setDefault");
            fromLibraryCategories = getArguments().getBoolean("fromCategories");
            videoIds = getArguments().getIntegerArrayList("videoIds");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This relies on contacts and the adapter, which onCreateView and onViewCreated create
        // before onResume runs. An empty cache leaves the current rows untouched.
        List<Contact> cachedContacts = AppDatabase.getInstance(requireContext()).contactResponseDao().getAll();
        if (cachedContacts.size() > 0) {
            contacts.clear();
            contacts.addAll(cachedContacts);
            specificCallersAdapter.notifyDataSetChanged();
        }
        // A new task is made on each resume because an AsyncTask instance can execute only once.
        new GetContacts().execute();

    }

    private class GetContacts extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The result is passed through the field rather than the return value; onPostExecute
            // reads it back on the main thread.
            localContactList = retrieveContacts();
            return "";
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            // Nothing is sent once the user has left the screen.
            if (!isAdded()) return;
            // filterUnique seeds its output from element 0, so it may only be called with a
            // non-empty list.
            if (localContactList.size() > 0) {
                filterUnique(localContactList);
            }

        }

    }

    /**
     * Keeps only contacts that have a phone number and takes the first number of each, along with
     * the display name and photo URI.
     */
    private List<LocalContact> retrieveContacts() {
        List<LocalContact> localContacts = new ArrayList<>();
        List<com.github.tamir7.contacts.Contact> contacts = Contacts.getQuery().hasPhoneNumber().find();
        for (com.github.tamir7.contacts.Contact contact : contacts) {
            if (contact.getPhoneNumbers().size() > 0) {
                localContacts.add(new LocalContact(contact.getDisplayName(), contact.getPhoneNumbers().size() > 0 ?
                        contact.getPhoneNumbers().get(0).getNumber() : "", contact.getPhotoUri()));
            }
        }
        return localContacts;
    }

    /**
     * Removes duplicates by trimmed phone number, keeps the first occurrence and rewrites the
     * given list in place. For example, "123", " 123 " and "456" become "123" and "456". Element 0
     * also meets itself in the loop, is found to exist already, and so is not added twice.
     */
    private void filterUnique(List<LocalContact> localContacts) {
        ArrayList<LocalContact> allContacts = new ArrayList<>(localContacts);
        localContacts.clear();
        localContacts.add(allContacts.get(0)); //to ensure that there is atleast one contact in list
        for (LocalContact data : allContacts) {
            boolean exists = false;
            for (int i = 0; i < localContacts.size(); i++) {
                if (data.getPhoneNumber().trim().equals(localContacts.get(i).getPhoneNumber().trim())) {
                    exists = true;
                }
            }
            if (!exists)
                localContacts.add(data);
        }
        callContactsAPI(localContacts);
    }

    /**
     * When offline the sync is skipped without any dialog, and the cached or current list stays on
     * screen.
     */
    private void callContactsAPI(List<LocalContact> localContacts) {
        if (Utils.isNetworkAvailable(requireContext())) {
            contactsViewModel.addContacts(localContacts);
        }
    }

    /**
     * Shows the network error dialog when offline; otherwise requests subscribed users, and the
     * observer in init puts the reply into the list.
     */
    private void callSubscribedUsersAPI() {
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            contactsViewModel.subscribedUsers();
        }
    }

    public SpecificCallersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_specific_callers, container, false);
        // init has to run here, before onViewCreated, because it creates the contacts list that
        // the adapter is built on.
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setLayoutListeners();
        initSpecificCallersRecyclerView();

    }

    private void initSpecificCallersRecyclerView() {
        // A zero change duration stops the default item animator from cross-fading rows when
        // assignment flags change and the adapter is notified.
        rvSpecificCallers.getItemAnimator().setChangeDuration(0);
        rvSpecificCallers.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        specificCallersAdapter = new SpecificCallersAdapter(requireContext(), contacts, this, true);
        rvSpecificCallers.setAdapter(specificCallersAdapter);
    }

    private void setLayoutListeners() {
        ivClose.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStackImmediate());

        btnDone.setOnClickListener(v -> {
            if (fromLibraryCategories) callUploadCategoryStoryAPI();
            else callUploadStoryAPI();
        });

        btnSelectAll.setOnClickListener(v -> {
            // Each tap flips the flag, swaps the button label and sets every contact's assigned
            // state to match, then redraws all rows.
            isSelectAll = !isSelectAll;

            if (isSelectAll) {
                btnSelectAll.setText(getString(R.string.text_deselect_all));
            } else {
                btnSelectAll.setText(getString(R.string.text_select_all));
            }

            for (Contact contact : contacts) {
                contact.setAssigned(isSelectAll);
            }
            specificCallersAdapter.notifyDataSetChanged();
        });
    }

    /**
     * On this path the network is checked first, and the assignees are then gathered as unique
     * user IDs from the assigned contacts.
     */
    private void callUploadCategoryStoryAPI() {
        if (!Utils.isNetworkAvailable(requireContext()))
            Utils.showNetworkErrorDialog(requireActivity());
        else {
            selectedContactUserIds = new ArrayList<>();

            for (Contact contact : contacts) {
                if (contact.isAssigned()) {
                    if (!selectedContactUserIds.contains(contact.getUserID())) {
                        selectedContactUserIds.add(contact.getUserID());
                    }
                }
            }
            //Select 1 assignee
            if (selectedContactUserIds.size() == 0) {
                Toast.makeText(requireContext(), getString(R.string.select_1_assignee), Toast.LENGTH_SHORT).show();
                return;
            }

            CategoryStoryRequest request = new CategoryStoryRequest();
            request.setIsDefault(isDefault);
            request.setStoryTitle(storyTitle);
            request.setAssignees(selectedContactUserIds);
            request.setVideosID(videoIds);
            // The progress dialog cannot be cancelled; only the uploadCategoryStoryLiveData
            // observer dismisses it, and it does so for any reply, including a failure.
            sweetAlertDialog.show();
            uploadStoryViewModel.uploadCategoryStory(request);
        }
    }

    private void init(View view) {
        ivClose = view.findViewById(R.id.iv_close);
        rvSpecificCallers = view.findViewById(R.id.rv_specific_callers);
        btnSelectAll = view.findViewById(R.id.btn_select_all);
        btnDone = view.findViewById(R.id.btn_done);
        lytUploadImageProgress = view.findViewById(R.id.lyt_upload_image_progress);
        tvProgressValue = view.findViewById(R.id.tv_progress_value);
        tvUploadingText = view.findViewById(R.id.tv_uploading_text);
        progressUploadImg = view.findViewById(R.id.progress_upload_img);

        // Must run before retrieveContacts queries the contacts library.
        Contacts.initialize(requireContext());

        // A single progress dialog, reused for every category upload.
        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);

        contacts = new ArrayList<>();
        // Both view models are scoped to this fragment. The observers are tied to the view
        // lifecycle, so they stop when the view is destroyed.
        contactsViewModel = new ViewModelProvider(this).get(ContactsViewModel.class);
        contactsViewModel.init();

        //Subscribed Users Response
        contactsViewModel.getSubscribedUsersLiveData().observe(getViewLifecycleOwner(), subscribedUsersContactsResponseResponseObject -> {
            // The list is replaced only by a reply with status 200 and data; a null or failed
            // reply leaves the current rows as they are.
            if (subscribedUsersContactsResponseResponseObject != null) {
                if (subscribedUsersContactsResponseResponseObject.getStatusCode() != null
                        && subscribedUsersContactsResponseResponseObject.getStatusCode() == 200) {//success
                    if (subscribedUsersContactsResponseResponseObject.getData() != null) {
                        contacts.clear();
                        contacts.addAll(subscribedUsersContactsResponseResponseObject.getData().getSubscribedUsers());
                        specificCallersAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        //Add new Contacts Response
        contactsViewModel.addContactsLiveData().observe(getViewLifecycleOwner(), response -> {
            if (response != null) {
                if (response.getStatusCode() != null
                        && response.getStatusCode() == 200) {//success
                    if (response.getData() != null) {
                        contacts.clear();
                        contacts.addAll(response.getData().getContacts());
                        specificCallersAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        //Upload Story Response
        uploadStoryViewModel = new ViewModelProvider(this).get(UploadStoryViewModel.class);
        uploadStoryViewModel.init();
        uploadStoryViewModel.uploadStoryLiveData().observe(getViewLifecycleOwner(), displayMessageResponseObject -> {
            // The progress overlay is hidden for every reply, whether it succeeded or not.
            lytUploadImageProgress.setVisibility(View.GONE);
            if (displayMessageResponseObject != null) {
                if (displayMessageResponseObject.getStatusCode() != null
                        && displayMessageResponseObject.getStatusCode() == 200) {//success
                    if (displayMessageResponseObject.getData() != null) {
                        displaySuccessPopup(displayMessageResponseObject);
                        // Local video files are deleted only after a successful reply that carries
                        // data.
                        ImageUtils.deleteFromExternalStorage(videoPathsList);
                    }
                }
            }
        });

        //Upload Category Video Response
        uploadStoryViewModel.uploadCategoryStoryLiveData().observe(getViewLifecycleOwner(), categoryResponseObject -> {
            sweetAlertDialog.dismiss();
            if (categoryResponseObject != null) {
                if (categoryResponseObject.getStatusCode() != null
                        && categoryResponseObject.getStatusCode() == 200) {//success
                    if (categoryResponseObject.getData() != null) {
                        displaySuccessPopup(categoryResponseObject);
                        ImageUtils.deleteFromExternalStorage(videoPathsList);
                    }
                }
            }
        });
    }

    /**
     * The title is taken from the reply's message. Both callers call this only after checking that
     * getData() is not null.
     */
    private void displaySuccessPopup(ResponseObject<DisplayMessage> object) {
        //Success
        uploadSuccessDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
        uploadSuccessDialog.setTitleText(object.getData().getMessage());
        uploadSuccessDialog.setCancelable(true);
        uploadSuccessDialog.setConfirmText(getString(R.string.ok));
        uploadSuccessDialog.show();
        // After 900 ms the success dialog closes, the whole task stack is finished and
        // MainActivity is started again. This happens even if the user has already closed the
        // dialog, but not once the fragment is detached.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isAdded()) return;
                uploadSuccessDialog.dismiss();
                requireActivity().finishAffinity();
                //Navigate to MainActivity
                Intent intent = new Intent(requireContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }, 900);
    }

    @Override
    public void onContactItemClick(int position, ContactViewHolder viewHolder) {
        // The position indexes contacts directly. Only this holder's icon is changed, with no
        // adapter notify, so the other rows are not rebound.
        Contact contact = contacts.get(position);
        contact.setAssigned(!contact.isAssigned());
        // An assigned contact gets ic_check_icon. The adapter must follow the same mapping, or a
        // row will look different after it is rebound.
        if (contact.isAssigned()) {
            viewHolder.ivCheck.setImageResource(R.drawable.ic_check_icon);
        } else {
            viewHolder.ivCheck.setImageResource(R.drawable.ic_uncheck_icon);
        }
    }

    private void callUploadStoryAPI() {
        // The parts are rebuilt on every Done tap, before any check, with one part per file under
        // the form field "video" and the file's own name. Each ProgressRequestBody reports to this
        // fragment's callbacks.
        videosList = new ArrayList<>();
        videosCount = 1;
        //Converting all videos selected to Multipart to upload
        for (File file : videoPathsList) {
            ProgressRequestBody fileBody = new ProgressRequestBody(file, Utils.imageMediaType().toString(), this, requireContext(), Uri.fromFile(file));
            MultipartBody.Part multipartBody = MultipartBody.Part.createFormData("video",
                    file.getName(),
                    fileBody);
            videosList.add(multipartBody);
        }


        // Assigned contacts that share a user ID are sent only once.
        selectedContactUserIds = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.isAssigned()) {
                if (!selectedContactUserIds.contains(contact.getUserID())) {
                    selectedContactUserIds.add(contact.getUserID());
                }
            }
        }
        //Select 1 assignee
        if (selectedContactUserIds.size() == 0) {
            Toast.makeText(requireContext(), getString(R.string.select_1_assignee), Toast.LENGTH_SHORT).show();
            return;
        }

        // Unlike the category path, the network is checked only after at least one assignee has
        // been found.
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            // The overlay stays visible until the upload observer or onError hides it.
            lytUploadImageProgress.setVisibility(View.VISIBLE);
            uploadStoryViewModel.uploadStory(videosList, storyTitle, isDefault, categoryId, selectedContactUserIds);
        }
    }

    @Override
    public void onProgressUpdate(int percentage) {
        //set current progress
        if (getContext() != null) {
            // A percentage of 45 gives the text "45%" and a bar value of 0.45.
            tvProgressValue.setText(String.format("%s%%", String.valueOf(percentage)));
            progressUploadImg.setProgress((float) percentage / 100);

            // A value of 100 is treated as one file finished. The counter stops at the number of
            // files, so with 3 videos the label reads at most "3 of 3".
            if (percentage == 100) {
                if (videosCount < videosList.size()) videosCount++;
            }
            // Locale.US keeps the counts as ASCII digits; with the second of three files the label
            // ends in "2 of 3".
            tvUploadingText.setText(String.format(Locale.US, getString(R.string.uploading_video) + " %d of %d", videosCount, videosList.size()));
        }
    }

    @Override
    public void onError() {
        // A failure that arrives after the fragment has detached is ignored. Otherwise the overlay
        // is hidden and a separate error dialog is shown, which closes only through its confirm
        // button.
        if (!isAdded()) return;
        lytUploadImageProgress.setVisibility(View.GONE);
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.ERROR_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.story_upload_failed));
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
        sweetAlertDialog.setConfirmClickListener(Dialog::dismiss);
    }

    @Override
    public void onFinish() {
        // Only the percentage text is set here; the file counter and the bar are left as they are.
        tvProgressValue.setText(String.format("%s%%", String.valueOf(100)));
    }

}

/*
 * Shows the videos chosen for a story and lets the user either apply them as the default for
 * everyone or go on to pick specific callers. The arguments read in onCreate feed both the
 * on-screen list and every later step. Default mode uploads at once through UploadStoryViewModel:
 * local files go as multipart parts with live progress, or library videos go by id in a
 * CategoryStoryRequest, chosen by the fromCategories flag. The LiveData observers registered in
 * init react to the server reply by showing a success popup and deleting the local files; that
 * popup then restarts MainActivity.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.SelectedVideosAdapter;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.LoadFragment;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.network.ProgressRequestBody;
import com.pridalio.storyrbt.pojo.CategoryStoryRequest;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.StoryVideo;
import com.pridalio.storyrbt.ui.activities.ExoPlayerActivity;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.viewmodels.UploadStoryViewModel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

/**
 * Adapter taps arrive through onSelectedVideosClick, and each ProgressRequestBody built in
 * callUploadStoryAPI reports back through onProgressUpdate, onError and onFinish.
 */
public class SetVideoRBTFragment extends Fragment implements OnRecyclerItemClickListener.onSelectedVideosItemClickListener, ProgressRequestBody.UploadCallbacks {

    private AppCompatImageView ivBack;
    private RecyclerView rvVideos;
    private Button btnSetDefaultMode, btnSpecificCallers;
    private int categoryId;
    /**
     * Read from the "videoPath" argument; it drives the list rows, the multipart parts and the
     * file deletion after a successful upload.
     */
    private List<File> videoPathsList;
    private String storyTitle;
    /**
     * Sent to the server as the default flag and passed on as "setDefault" to the specific-callers
     * screen.
     */
    private boolean isDefault = false;
    private SelectedVideosAdapter selectedVideosAdapter;
    private List<String> selectedContactUserIds;
    private ConstraintLayout lytUploadImageProgress;
    private TextView tvProgressValue, tvUploadingText;
    private RoundCornerProgressBar progressUploadImg;
    /**
     * Blocking progress dialog used only by the library-category upload; the file upload uses the
     * progress overlay instead.
     */
    private SweetAlertDialog sweetAlertDialog;
    private SweetAlertDialog uploadSuccessDialog;
    private SweetAlertDialog defaultModeDialog;
    private UploadStoryViewModel uploadStoryViewModel;
    /**
     * Rebuilt on every file upload; onProgressUpdate reads its size, so progress callbacks depend
     * on it having been built first.
     */
    private List<MultipartBody.Part> videosList;
    /**
     * One-based number of the file being uploaded, shown as "n of total".
     */
    private int videosCount = 1;
    /**
     * True when the videos come from library categories, which are sent by id rather than as
     * files.
     */
    private boolean fromLibraryCategories;
    private ArrayList<Integer> videoIds;

    public SetVideoRBTFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys mirror the ones goToSpecificCallers writes, so the next screen receives the
        // same values under the same names.
        if (getArguments() != null) {
            categoryId = getArguments().getInt("categoryId");
            // Unchecked cast: the argument must have been stored as a Serializable List of File.
            videoPathsList = (List<File>) getArguments().getSerializable("videoPath");
            storyTitle = getArguments().getString("storyTitle");
            fromLibraryCategories = getArguments().getBoolean("fromCategories");
            videoIds = getArguments().getIntegerArrayList("videoIds");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_set_video_r_b_t, container, false);
        // init must run here, before onViewCreated, because the listeners and the list set up
        // there use the views it finds.
        init(v);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
        initSelectedVideosRecyclerView();
    }

    private void setLayoutListeners() {

        // The analytics events are logged right after navigation or the permission request starts,
        // whatever the permission outcome.
        btnSpecificCallers.setOnClickListener(v -> {
            isDefault = false;
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                goToSpecificCallers();
            } else {
                requestReadContactAccess();
            }
            Bundle bundle = new Bundle();
            bundle.putString("option_selected", "specific_callers");
            Utils.logToFirebaseAnalytics("set_video_rbt", bundle, requireContext());
            Utils.logToFacebookAnalytics("specific-caller-uploadvideo-selected", new Bundle(), requireContext());
        });

        btnSetDefaultMode.setOnClickListener(v -> {

            // A new dialog is built on each tap; being non-cancelable, only Yes or No can close
            // it.
            defaultModeDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.NORMAL_TYPE);
            defaultModeDialog.setTitleText(getString(R.string.default_mode));
            defaultModeDialog.setContentText(getString(R.string.set_default_prompt));
            defaultModeDialog.setCancelable(false);
            defaultModeDialog.setCancelButton(getString(R.string.No), SweetAlertDialog::dismiss);
            defaultModeDialog.setConfirmButton(getString(R.string.Yes), dialog -> {
                // isDefault is set before either upload call, because both read it when the
                // request is built; the specific-callers button sets it back to false.
                isDefault = true;
                defaultModeDialog.dismiss();
                // Library videos already exist on the server, so only their ids are sent;
                // otherwise the local files are uploaded.
                if (fromLibraryCategories) {
                    callUploadCategoryStoryAPI();
                } else {
                    callUploadStoryAPI();
                }
            });
            defaultModeDialog.show();

            Bundle bundle = new Bundle();
            bundle.putString("option_selected", "default_mode");
            Utils.logToFirebaseAnalytics("set_video_rbt", bundle, requireContext());
            Utils.logToFacebookAnalytics("default-uploadvideo-selected", new Bundle(), requireContext());
        });

        // Pops this fragment immediately, returning to the previous screen in the back stack.
        ivBack.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStackImmediate());
    }

    private void goToSpecificCallers() {
        // Forwards every argument this screen received, plus the current isDefault, so the next
        // screen can make the same upload call.
        Bundle bundle = new Bundle();
        bundle.putInt("categoryId", categoryId);
        bundle.putSerializable("videoPath", (Serializable) videoPathsList);
        bundle.putString("storyTitle", storyTitle);
        bundle.putBoolean("setDefault", isDefault);
        bundle.putBoolean("fromCategories", fromLibraryCategories);
        bundle.putIntegerArrayList("videoIds", videoIds);
        LoadFragment.loadFragmentWithData(new SpecificCallersFragment(), SpecificCallersFragment.class.getName(),
                requireActivity(), bundle, R.id.lyt_other_frame);
    }

    private void requestReadContactAccess() {
        // If permission is already granted, nothing happens here; the click handler navigates in
        // that case.
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(requireContext())
                    .withPermissions(Manifest.permission.READ_CONTACTS)
                    .withListener(new MultiplePermissionsListener() {
                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                            // Navigation happens only on a grant; on denial the user stays on this
                            // screen with no message.
                            if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                goToSpecificCallers();
                            }
                        }

                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                            // Continues straight to the system prompt without showing any
                            // rationale of its own.
                            permissionToken.continuePermissionRequest();
                        }
                    })
                    .withErrorListener(new PermissionRequestErrorListener() {
                        public void onError(DexterError dexterError) {
                            // Dexter errors are shown to the user as a short toast.
                            Toast.makeText(requireContext(), "Occurred! " + dexterError, Toast.LENGTH_SHORT).show();

                        }
                    })
                    .onSameThread()
                    .check();
        }

    }

    private void init(View v) {
        ivBack = v.findViewById(R.id.iv_back);
        rvVideos = v.findViewById(R.id.rv_videos);
        btnSetDefaultMode = v.findViewById(R.id.btn_default_mode);
        btnSpecificCallers = v.findViewById(R.id.btn_specific_caller);
        lytUploadImageProgress = v.findViewById(R.id.lyt_upload_image_progress);
        tvProgressValue = v.findViewById(R.id.tv_progress_value);
        tvUploadingText = v.findViewById(R.id.tv_uploading_text);
        progressUploadImg = v.findViewById(R.id.progress_upload_img);
        // Built once per view and reused on every library upload; it cannot be cancelled, so only
        // the observer's dismiss closes it.
        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);

        // Scoped to this fragment; init is called before either LiveData is observed.
        uploadStoryViewModel = new ViewModelProvider(this).get(UploadStoryViewModel.class);
        uploadStoryViewModel.init();
        // Observed with the view lifecycle, so replies after the view is destroyed are ignored;
        // any reply hides the overlay, but only status 200 with data shows success and deletes the
        // files.
        uploadStoryViewModel.uploadStoryLiveData().observe(getViewLifecycleOwner(), response -> {
            lytUploadImageProgress.setVisibility(View.GONE);
            if (response != null && response.getStatusCode() != null) {
                if (response.getStatusCode() == 200 && response.getData() != null) {
                    displaySuccessPopup(response);
                    ImageUtils.deleteFromExternalStorage(videoPathsList);
                }
            }
        });

        // Same success rule as the file upload; this reply dismisses the progress dialog first,
        // and it also deletes the files in videoPathsList.
        uploadStoryViewModel.uploadCategoryStoryLiveData().observe(getViewLifecycleOwner(), response -> {
            sweetAlertDialog.dismiss();
            if (response != null && response.getStatusCode() != null) {
                if (response.getStatusCode() == 200 && response.getData() != null) {
                    displaySuccessPopup(response);
                    ImageUtils.deleteFromExternalStorage(videoPathsList);
                }
            }
        });
    }

    private void initSelectedVideosRecyclerView() {
        List<StoryVideo> mediaList = new ArrayList<>();
        for (File file : videoPathsList) {
            // Removes a leading slash, e.g. "/storage/a.mp4" becomes "storage/a.mp4" before being
            // handed to the adapter.
            boolean startWithSlash = file.getAbsolutePath().substring(0, 1).equals("/");
            String filePath = file.getAbsolutePath();
            if (startWithSlash) {
                filePath = filePath.substring(1);
            }
            mediaList.add(new StoryVideo(0, filePath, 0.0, 1));
        }
        // Lists the selected videos vertically; taps come back to this fragment through the
        // adapter.
        rvVideos.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        selectedVideosAdapter = new SelectedVideosAdapter(requireContext(), mediaList, this);
        rvVideos.setAdapter(selectedVideosAdapter);
    }

    @Override
    public void onSelectedVideosClick(int position, String videoUrl) {
        Intent intent = new Intent(requireContext(), ExoPlayerActivity.class);
        intent.putExtra("videoPath", videoUrl);
        startActivity(intent);
    }

    private void callUploadStoryAPI() {
        // Rebuilding the parts and resetting the counter keeps a repeated upload from adding old
        // parts or continuing the old count.
        this.videosList = new ArrayList<>();
        videosCount = 1;
        for (File file : videoPathsList) {
            // Every part uses the form field "video", and each body reports its progress to this
            // fragment.
            ProgressRequestBody fileBody = new ProgressRequestBody(file, Utils.imageMediaType().toString(), this, requireContext(), Uri.fromFile(file));
            MultipartBody.Part videoPart = MultipartBody.Part.createFormData("video", file.getName(), fileBody);
            this.videosList.add(videoPart);
        }
        // The parts are built before the network check, so going offline only shows the dialog and
        // returns without starting anything.
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
            lytUploadImageProgress.setVisibility(View.GONE);
            return;
        }
        // The overlay stays visible until the observer, onError, or the offline branch hides it.
        lytUploadImageProgress.setVisibility(View.VISIBLE);
        uploadStoryViewModel.uploadStory(videosList, storyTitle, isDefault, categoryId, selectedContactUserIds);

    }

    private void callUploadCategoryStoryAPI() {
        // Offline, the request is never built and no progress dialog appears.
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
            return;
        }
        CategoryStoryRequest request = new CategoryStoryRequest();
        request.setIsDefault(isDefault);
        request.setStoryTitle(storyTitle);
        request.setAssignees(selectedContactUserIds);
        request.setVideosID(videoIds);
        // Shown before the request is made; the category observer dismisses it when the reply
        // arrives.
        sweetAlertDialog.show();
        uploadStoryViewModel.uploadCategoryStory(request);
    }

    /**
     * Both callers have already checked that the response data is non-null, so the message can be
     * read directly.
     */
    private void displaySuccessPopup(ResponseObject<DisplayMessage> response) {
        uploadSuccessDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
        uploadSuccessDialog.setTitleText(response.getData().getMessage());
        uploadSuccessDialog.setCancelable(true);
        uploadSuccessDialog.setConfirmText(getString(R.string.ok));
        uploadSuccessDialog.show();

        // After 900 ms the success dialog closes, the whole task is finished, and MainActivity is
        // started fresh; if the fragment has been detached by then, nothing is done.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                if (!isAdded()) return;
                uploadSuccessDialog.dismiss();
                // Closes this activity and the ones below it in the task that share its affinity,
                // so the user lands on a fresh MainActivity.
                requireActivity().finishAffinity();
                Intent intent = new Intent(requireContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }, 900);

    }

    @Override
    public void onProgressUpdate(int percentage) {
        // Skips updates once the fragment is detached, since getString and the views need a
        // context.
        if (getContext() != null) {
            tvProgressValue.setText(String.format("%s%%", String.valueOf(percentage)));
            // Passed as a fraction, e.g. 45 percent becomes 0.45.
            progressUploadImg.setProgress((float) percentage / 100);
            // Counter only advances when a file reaches 100%, so with three files it goes 1, 2, 3
            // and then stays capped at the list size; each upload run starts it again at 1.
            if (percentage == 100) {
                if (videosCount < videosList.size()) {
                    videosCount = videosCount + 1;
                }
            }
            // With videosCount 2 and three parts the line reads "… 2 of 3".
            String uploadingText = getString(R.string.uploading_video) + " %d of %d";
            tvUploadingText.setText(String.format(Locale.US, uploadingText, videosCount, videosList.size()));
        }
    }

    @Override
    public void onError() {
        // Any upload failure hides the overlay and shows an error that only its confirm button can
        // close; nothing is shown once the user has left the screen.
        if (!isAdded()) return;
        lytUploadImageProgress.setVisibility(View.GONE);
        SweetAlertDialog pDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.ERROR_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        pDialog.setTitleText(getString(R.string.story_upload_failed));
        pDialog.setCancelable(false);
        pDialog.show();
        // The confirm listener is attached after show; it is the only way to close this
        // non-cancelable dialog.
        pDialog.setConfirmClickListener(Dialog::dismiss);
    }

    @Override
    public void onFinish() {
        // Only the text is forced to 100%; the bar, the counter and the overlay are left as they
        // are, and the overlay is hidden by the upload observer.
        tvProgressValue.setText(String.format("%s%%", String.valueOf(100)));
    }
}

/*
 * Collects a user's first name, last name and optional profile picture, sends them as a profile
 * update and routes the user onward once it succeeds. Arguments read in onCreate prefill the form
 * in init, which also subscribes to the view model's update result. setLayoutListeners then wires
 * input filtering, validation and the gallery picker. A gallery pick sets the URI and file that
 * callUpdateUserAPI turns into a multipart upload, whose progress comes back through the
 * UploadCallbacks methods. The observer hides the progress overlay, stores the returned profile in
 * preferences and, after a confirm dialog, opens either the main screen or plan selection.
 */
package com.pridalio.storyrbt.ui.fragments.splashfragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.LoadFragment;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ProgressRequestBody;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.PlanSelectionFragment;
import com.pridalio.storyrbt.viewmodels.ProfileViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

import okhttp3.MultipartBody;

public class UserDetailsFragment extends Fragment implements ProgressRequestBody.UploadCallbacks {

    /**
     * Filled from the fragment arguments; userId is sent with every update and the other three
     * only prefill the form in init.
     */
    private String userId, imagePath, firstName, lastName;
    /**
     * Decides the route after a successful update: true skips plan selection and goes straight to
     * MainActivity.
     */
    private boolean isSubscribed;
    private AppCompatImageView ivBack;
    private CircleImageView civPicture;
    private AppCompatEditText etFirstName, etLastName;
    private Button btnProceed;
    private ProfileViewModel profileViewModel;
    private ConstraintLayout lytUploadImageProgress;
    private TextView tvProgressValue, tvUploadingText;
    private RoundCornerProgressBar progressUploadImg;
    /**
     * Set together in onActivityResult; an image is uploaded only when both are non-null, so a URI
     * whose file path cannot be resolved is shown but never sent.
     */
    private Uri selectedImage;
    private File imageFile;
    private AppPreferences preferences;

    public UserDetailsFragment() {

    }

    /**
     * Arguments are read here, before onCreateView, so init can use them to prefill the picture
     * and names.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getString("userId");
            imagePath = getArguments().getString("imagePath");
            firstName = getArguments().getString("firstName");
            lastName = getArguments().getString("lastName");
            isSubscribed = getArguments().getBoolean("isSubscribed");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_user_details, container, false);
        init(rootView);
        return rootView;
    }

    /**
     * Runs after onCreateView, so the views bound in init exist before listeners are attached to
     * them.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
        requestStorageAccess();
    }

    /**
     * Asks for storage access only when read access is not yet granted; the picture click handler
     * checks the same permission before opening the gallery.
     */
    private void requestStorageAccess() {
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Read and write access are requested together; the report in onPermissionsChecked is
            // not acted on, so a denial simply leaves gallery picking unavailable.
            Dexter.withContext(requireContext())
                    .withPermissions(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                    multiplePermissionsReport.isAnyPermissionPermanentlyDenied();
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list,
                                                               PermissionToken permissionToken) {
                    // Continuing the request lets the system permission dialog appear even when a
                    // rationale would normally be shown first.
                    permissionToken.continuePermissionRequest();
                }
            }).withErrorListener(
                    new PermissionRequestErrorListener() {
                        @Override
                        public void onError(DexterError error) {
                            Toast.makeText(requireContext(),
                                    "Occurred! " + error, Toast.LENGTH_SHORT).show();
                        }
                    }
            ).onSameThread().check();
        }
    }

    /**
     * Attaches click handlers, a character filter and length-capping text watchers to the form; it
     * relies on init having bound every view.
     */
    private void setLayoutListeners() {
        btnProceed.setOnClickListener(view -> {
            if (credentialsValid()) {
                callUpdateUserAPI();
            }
        });

        // On API 23 and above the gallery opens only if read access is granted, otherwise the
        // click does nothing; older versions open it directly.
        civPicture.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }

            } else {
                openGallery();
            }
        });


        // Rejects surrogates (e.g. emoji) and other symbols
        InputFilter myInputFilter = new InputFilter.LengthFilter(20) {

            // Overriding filter replaces the length check of the parent class, so the 20-character
            // cap is enforced by the text watchers instead. Returning an empty string drops the
            // whole inserted chunk, while null keeps it as typed; pasting "Ann" followed by an
            // emoji inserts nothing, since the emoji's surrogate chars match.
            public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart,
                                       int dend) {
                for (int i = start; i < end; i++) {
                    int type = Character.getType(src.charAt(i));
                    if (type == Character.SURROGATE ||
                            type == Character.OTHER_SYMBOL
                    ) {
                        return "";
                    }
                }
                return null;
            }
        };

        // Pops the back stack immediately, returning to whatever fragment was shown before this
        // one.
        ivBack.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStackImmediate());

        etLastName.setFilters(new InputFilter[]{myInputFilter});
        etFirstName.setFilters(new InputFilter[]{myInputFilter});


        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().contains("https://")) {
                    String finalString = editable.toString().substring(0,
                            editable.toString().indexOf("https://"));
                    etFirstName.setText(finalString);
                    etFirstName.setSelection(etFirstName.length());
                } else {
                    // Text longer than 20 chars is cut to its first 19, with the cursor placed at
                    // the end; a 21-char paste leaves 19 chars.
                    if (editable.toString().length() > 20) {
                        try {
                            etFirstName.setText(editable.toString().substring(0, 19));
                            etFirstName.setSelection(19);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        etLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same link stripping and length cap as the first-name watcher, applied to the
                // last name.
                if (editable.toString().contains("https://")) {
                    String finalString = editable.toString().substring(0,
                            editable.toString().indexOf("https://"));
                    etLastName.setText(finalString);
                    etLastName.setSelection(etLastName.length());
                } else {
                    if (editable.toString().length() > 20) {
                        try {
                            etLastName.setText(editable.toString().substring(0, 19));
                            etLastName.setSelection(19);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * Checks the first name before the last name and stops at the first failure, so only one field
     * is shaken and flagged at a time.
     */
    private boolean credentialsValid() {
        // The empty check uses the raw text, while the minimum-length check trims it, so three
        // spaces pass the first test but fail the second.
        if (etFirstName.getText().toString().isEmpty()) {
            YoYo.with(Techniques.Shake).duration(700).repeat(1).playOn(etFirstName);
            etFirstName.setError(getString(R.string.required_field));
            return false;
        } else if (etFirstName.getText().toString().trim().length() < 3) {
            YoYo.with(Techniques.Shake).duration(700).repeat(1).playOn(etFirstName);
            etFirstName.setError(getString(R.string.min_3_chars));
            return false;
        }

        if (etLastName.getText().toString().isEmpty()) {
            YoYo.with(Techniques.Shake).duration(700).repeat(1).playOn(etLastName);
            etLastName.setError(getString(R.string.required_field));
            return false;
        } else if (etLastName.getText().toString().trim().length() < 3) {
            YoYo.with(Techniques.Shake).duration(700).repeat(1).playOn(etLastName);
            etLastName.setError(getString(R.string.min_3_chars));
            return false;
        }

        return true;
    }

    /**
     * Sends the form through the view model; the result arrives later in the observer registered
     * in init, which also hides the progress overlay.
     */
    private void callUpdateUserAPI() {
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
            return;
        }
        // With a picked image the file is wrapped in a ProgressRequestBody that reports back to
        // this fragment, and it is sent as a multipart part named "image"; without one, null is
        // passed so only the names and userId are sent.
        if (imageFile != null && selectedImage != null) {
            lytUploadImageProgress.setVisibility(View.VISIBLE);
            ProgressRequestBody fileBody = new ProgressRequestBody(
                    imageFile,
                    Utils.imageMediaType().toString(),
                    this, requireContext(), selectedImage
            );
            MultipartBody.Part image =
                    MultipartBody.Part.createFormData("image", imageFile.getName(), fileBody);
            profileViewModel.updateUser(
                    image, userId,
                    etFirstName.getText().toString(),
                    etLastName.getText().toString()
            );
        } else {
            profileViewModel.updateUser(
                    null, userId,
                    etFirstName.getText().toString(),
                    etLastName.getText().toString()
            );
        }
    }

    /**
     * Request code 1212 ties the chooser result to the check in onActivityResult.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_profile_pic)), 1212);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 1212 that carries a data URI is used; anything else
        // leaves the current picture and file unchanged.
        if (requestCode == 1212 && resultCode == Activity.RESULT_OK && data != null) {
            if (data == null || data.getData() == null) {
                return;
            }
            if (data != null && data.getData() != null) {
                selectedImage = data.getData();
                if (data != null && selectedImage != null) {
                    // The picture preview uses the URI directly, while the upload needs a file
                    // path; if ImageUtils cannot resolve one, imageFile keeps its previous value.
                    String imagePath = ImageUtils.getPathFromURI(selectedImage, requireActivity());
                    civPicture.setImageURI(selectedImage);
                    if (imagePath != null) {
                        imageFile = new File(imagePath);
                    }
                }
            } else {
                Toast.makeText(requireContext(), "Please select another image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * SINGLE_TOP reuses MainActivity if it is already on top, and finishing the host activity
     * keeps back navigation from returning to this flow.
     */
    private void goToMainActivity() {
        Intent i = new Intent(requireContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        requireActivity().finish();
    }

    /**
     * Binds views, prefills from the arguments and creates the view model observer; it runs from
     * onCreateView, so the observer is tied to the view lifecycle and stops with the view.
     */
    private void init(View rootView) {
        ivBack = rootView.findViewById(R.id.iv_back);
        civPicture = rootView.findViewById(R.id.civPicture);
        etFirstName = rootView.findViewById(R.id.et_first_name);
        etLastName = rootView.findViewById(R.id.et_last_Name);
        btnProceed = rootView.findViewById(R.id.btn_proceed);
        lytUploadImageProgress = rootView.findViewById(R.id.lyt_upload_image_progress);
        tvProgressValue = rootView.findViewById(R.id.tv_progress_value);
        tvUploadingText = rootView.findViewById(R.id.tv_uploading_text);
        progressUploadImg = rootView.findViewById(R.id.progress_upload_img);

        // Null and empty values are both skipped, leaving the layout's default picture and empty
        // fields in place.
        if (imagePath != null && !imagePath.isEmpty()) {
            ImageUtils.downloadImage(requireContext(), imagePath, civPicture, false);
        }

        if (firstName != null && !firstName.isEmpty()) {
            etFirstName.setText(firstName);
        }

        if (lastName != null && !lastName.isEmpty()) {
            etLastName.setText(lastName);
        }
        preferences = new AppPreferences(requireContext());
        profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        profileViewModel.init();
        // A response with status code 200 saves the returned names and image into preferences and
        // shows a success dialog. Any other status, or a null response, resets the avatar to the
        // default drawable.
        profileViewModel.getUpdateUserLiveData().observe(
                getViewLifecycleOwner(), updateUserResponse -> {
                    lytUploadImageProgress.setVisibility(View.GONE);
                    if (updateUserResponse != null) {
                        if (updateUserResponse.getStatusCode() != null &&
                                updateUserResponse.getStatusCode() == 200) {
                            preferences.putString("firstName",
                                    updateUserResponse.getData().getSubscriber().getFirstName());
                            preferences.putString("lastName",
                                    updateUserResponse.getData().getSubscriber().getLastName());
                            preferences.putString("imagePath",
                                    updateUserResponse.getData().getSubscriber().getImage());
                            SweetAlertDialog dialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
                            dialog.getProgressHelper().setBarColor(ContextCompat.getColor(
                                    requireContext(), R.color.mainAppColor));
                            dialog.setTitleText(getString(R.string.profile_updated));
                            dialog.setCancelable(false);
                            dialog.show();

                            dialog.setConfirmText(getString(R.string.ok));
                            // The details flag is stored only once the dialog is confirmed.
                            // Subscribed users, or those with the "inReview" preference set, go to
                            // MainActivity; everyone else gets plan selection loaded into the
                            // splash frame.
                            dialog.setConfirmClickListener(sDialog -> {
                                sDialog.dismiss();
                                preferences.putBoolean("hasFilledDetails", true);
                                if (isSubscribed || preferences.getBoolean("inReview")) {
                                    goToMainActivity();
                                } else {
                                    LoadFragment.loadFragment(new PlanSelectionFragment(false),
                                            PlanSelectionFragment.class.getName(), requireActivity(),
                                            R.id.lyt_splash_frame);
                                }
                            });
                        } else {
                            Toast.makeText(requireContext(), "Invalid Phone Number", Toast.LENGTH_SHORT).show();
                            civPicture.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.user));
                        }
                    } else {
                        civPicture.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.user));
                    }
                }
        );
    }

    /**
     * Called by ProgressRequestBody during upload; 45 is shown as "45%" and sets the bar to 0.45,
     * because the bar takes a fraction between 0 and 1.
     */
    @Override
    public void onProgressUpdate(int percentage) {
        // Updates are ignored once the fragment is no longer attached, since the upload can
        // outlive the view.
        if (getContext() != null) {
            tvProgressValue.setText(String.format("%s%%", String.valueOf(percentage)));
            progressUploadImg.setProgress((float) percentage / 100f);
        }
    }

    /**
     * Hides the progress overlay and shows an error dialog that closes on confirm; the form keeps
     * its values, so the user can submit again.
     */
    @Override
    public void onError() {
        // Like onProgressUpdate, nothing is shown once the fragment has been detached.
        if (getContext() == null) return;
        lytUploadImageProgress.setVisibility(View.GONE);
        SweetAlertDialog dialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.ERROR_TYPE);
        dialog.getProgressHelper().setBarColor(ContextCompat.getColor(
                requireContext(), R.color.mainAppColor));
        dialog.setTitleText(getString(R.string.upload_image_failed));
        dialog.setCancelable(false);
        dialog.show();
        dialog.setConfirmClickListener(Dialog::dismiss);
    }

    @Override
    public void onFinish() {
        // Only the label is set to "100%"; the overlay stays visible until the update response
        // reaches the observer.
        tvProgressValue.setText(String.format("%s%%", String.valueOf(100)));
    }

}

/*
 * Lets the user change their first name, last name and profile picture, and sends the changes
 * through ProfileViewModel. init binds the views, fills the fields from AppPreferences and
 * observes two LiveData streams. The update result writes the returned names and image path back
 * to preferences, and the delete result clears the stored path. The host activity must implement
 * OnFragmentInteractionListener: tapping edit asks it to open a bottom sheet, and onOpenCamera,
 * onOpenGallery and onDeletePicture are public entry points for the host to call. Picked images
 * arrive in onActivityResult, which sets selectedImage and imageFile; callUpdateProfileAPI
 * attaches a file only when both are set, and ProgressRequestBody reports upload progress back
 * through the UploadCallbacks methods here.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.textfield.TextInputEditText;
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
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ProgressRequestBody;
import com.pridalio.storyrbt.viewmodels.ProfileViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import okhttp3.MultipartBody;

/**
 * Implements UploadCallbacks so that the ProgressRequestBody built in callUpdateProfileAPI can
 * drive the progress label and bar in this fragment.
 */
public class EditProfileFragment extends Fragment implements ProgressRequestBody.UploadCallbacks {

    private AppCompatImageView ivBack;
    private TextView tvEdit;
    private CircleImageView civProfilePic;
    private TextInputEditText etFirstName, etPhoneNumber, etLastName;
    private ProfileViewModel profileViewModel;
    private OnFragmentInteractionListener mListener;
    /**
     * Set by onActivityResult or displayImage only when the picked image resolves to a real file
     * path; it is uploaded only when selectedImage is also non-null.
     */
    private File imageFile;
    /**
     * URI of the most recently picked or captured image; it is passed to ProgressRequestBody
     * together with imageFile.
     */
    private Uri selectedImage;
    /**
     * Made visible when a multipart upload starts, and hidden again by the update observer or by
     * onError.
     */
    private ConstraintLayout lytUploadImageProgress;
    private TextView tvProgressValue;
    private RoundCornerProgressBar progressUploadImg;
    private TextView tvUploadingText;
    /**
     * Re-read from preferences on every update call rather than cached once.
     */
    private String userId;
    private AppCompatTextView tvDone;
    /**
     * Progress dialog built once in init; it is shown only while a delete request runs and is
     * dismissed by the delete observer.
     */
    private SweetAlertDialog sweetAlertDialog;
    private AppPreferences preferences;
    /**
     * Recomputed on every edit tap from whether a non-empty image path is stored, and passed to
     * the bottom sheet as userHasPic.
     */
    private boolean canDelete = false;

    public EditProfileFragment() {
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
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // init must run before the view is returned, because setLayoutListeners in onViewCreated
        // uses the fields that init binds.
        init(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setLayoutListeners();
    }

    private void setLayoutListeners() {
        // Works out canDelete first, then opens the bottom sheet. On API 23 and later, if
        // read-storage permission is missing, it requests the permission instead, and
        // requestStorageAccess(true) opens the sheet once the permission is granted.
        tvEdit.setOnClickListener(v -> {
            if (preferences.getString("imagePath") != null && !preferences.getString("imagePath").isEmpty()) {
                canDelete = true;
            } else {
                canDelete = false;
            }
            // Before API 23, permissions are granted at install time, so the sheet opens without a
            // runtime check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    mListener.onOpenBottomSheet(canDelete);
                } else {
                    requestStorageAccess(true);
                }
            } else {
                mListener.onOpenBottomSheet(canDelete);
            }
        });

        // Pops this fragment off the back stack straight away; if the stack is empty, the call
        // returns false and nothing happens.
        ivBack.setOnClickListener(v -> requireActivity().getSupportFragmentManager().popBackStackImmediate());
        tvDone.setOnClickListener(v -> updateProfile());
        // Rejects input containing emoji (other symbols or surrogate pairs)
        InputFilter filter = new InputFilter.LengthFilter(20) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    int type = Character.getType(source.charAt(i));
                    if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                        return "";
                    }
                }
                return null;
            }
        };
        // The filter keeps no state, so the same instance serves both name fields.
        etLastName.setFilters(new InputFilter[]{filter});
        etFirstName.setFilters(new InputFilter[]{filter});
        etLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = "";
                if (s.toString().contains("https://")) {
                    str = s.toString().substring(0, s.toString().indexOf("https://"));
                    etLastName.setText(str);
                    etLastName.setSelection(etLastName.length());
                } else if (s.toString().length() > 20) {
                    try {
                        etLastName.setText(s.toString().substring(0, 20));
                        etLastName.setSelection(20);
                    } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                        indexOutOfBoundsException.printStackTrace();
                    }
                }
            }
        });
        etFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = "";
                if (s.toString().contains("https://")) {
                    str = s.toString().substring(0, s.toString().indexOf("https://"));
                    etFirstName.setText(str);
                    etFirstName.setSelection(etFirstName.length());
                } else if (s.toString().length() > 20) {
                    try {
                        etFirstName.setText(s.toString().substring(0, 20));
                        etFirstName.setSelection(20);
                    } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                        indexOutOfBoundsException.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Validation has to pass before any network call is made; credentialsValid marks the first
     * field that fails.
     */
    private void updateProfile() {
        if (credentialsValid()) {
            callUpdateProfileAPI();
        }
    }

    /**
     * Each request code matches a startActivityForResult call. 160 comes from the camera launches
     * in onOpenCamera and requestStorageAccess, and 1212 comes from the gallery chooser in
     * onOpenGallery. The camera branch decides only by what data holds, so a null intent does
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Check which request we're responding to and whether there's any actual image to process
        if (requestCode == 160) {
            // If the camera request code was returned
            if (data != null) {
                // Some camera apps return only a thumbnail bitmap in the extras and no URI; that
                // case is handed to displayImage.
                if (data.getData() != null) {
                    // getPathFromURI turns the content URI into a file path. The preview is shown
                    // from the URI straight away, but imageFile is replaced only when a path is
                    // found.
                    selectedImage = data.getData();

                    // If the camera returned an image URI
                    if (selectedImage != null) {
                        // Get image (file) real path
                        String path = ImageUtils.getPathFromURI(selectedImage, requireActivity());

                        // Display it as the user's profile_pic image
                        civProfilePic.setImageURI(selectedImage);

                        // If file is not null
                        if (path != null) {
                            // Bind the image file
                            imageFile = new File(path);
                        }
                    }
                } else if (data.getExtras() != null && data.getExtras().get("data") != null) {
                    displayImage(data);
                } else {
                    // Reached when the camera returned neither a URI nor a thumbnail bitmap.
                    Toast.makeText(requireContext(), "Please select another image", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 1212) {
            // If the gallery request code was returned
            // If an image was picked
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                // The gallery branch acts only on RESULT_OK with a non-null URI; a cancelled pick
                // leaves the previous selection as it was.
                selectedImage = data.getData();

                // If the picked image has a URI
                if (selectedImage != null) {
                    // Get image (file) real path
                    String realPath = ImageUtils.getPathFromURI(selectedImage, requireActivity());

                    // Display it as the user's profile_pic image
                    civProfilePic.setImageURI(selectedImage);

                    // If file is not null
                    if (realPath != null) {
                        // Bind the image file
                        imageFile = new File(realPath);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With no network, it only shows the error dialog. Otherwise it sends the current field text,
     * untrimmed, for both names. When a file is ready, the progress layout is shown and the file
     * goes as a multipart part named "image", with the file's own name as the filename. Without a
     * file, a null part is sent and only the names are updated.
     */
    private void callUpdateProfileAPI() {

        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            userId = preferences.getString("userId");
            if (imageFile != null && selectedImage != null) {

                lytUploadImageProgress.setVisibility(View.VISIBLE);

                // Wraps the file so that the upload reports back to onProgressUpdate, onError and
                // onFinish on this fragment.
                ProgressRequestBody fileBody = new ProgressRequestBody(imageFile, Utils.imageMediaType().toString(), this, requireContext(), selectedImage);

                // Finally, create a request body and add the file to it
                MultipartBody.Part filePart = MultipartBody.Part.createFormData("image", imageFile.getName(), fileBody);

                profileViewModel.updateUser(filePart, userId, etFirstName.getText().toString(), etLastName.getText().toString());
            } else {
                profileViewModel.updateUser(null, userId, etFirstName.getText().toString(), etLastName.getText().toString());
            }
        }
    }


    /**
     * Checks run in a fixed order: first name empty, first name shorter than 3 after trimming,
     * then the same two checks for the last name. It returns at the first failure, so only one
     * field gets a shake and an error per tap. For example, "  Al" is not empty, but it trims to
     * "Al" (length 2), so it gets min_3_chars. An all-space "   " also trims to 0 and gets
     * min_3_chars.
     */
    private boolean credentialsValid() {

        if (etFirstName.getText().toString().isEmpty()) {
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .repeat(1)
                    .playOn(etFirstName);
            etFirstName.setError(getString(R.string.required_field));
            return false;
        } else if (etFirstName.getText().toString().trim().length() < 3) {
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .repeat(1)
                    .playOn(etFirstName);
            etFirstName.setError(getString(R.string.min_3_chars));
            return false;
        } else if (etLastName.getText().toString().isEmpty()) {
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .repeat(1)
                    .playOn(etLastName);
            etLastName.setError(getString(R.string.required_field));
            return false;
        } else if (etLastName.getText().toString().trim().length() < 3) {
            YoYo.with(Techniques.Shake)
                    .duration(700)
                    .repeat(1)
                    .playOn(etLastName);
            etLastName.setError(getString(R.string.min_3_chars));
            return false;
        }
        return true;
    }

    private void init(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        tvDone = view.findViewById(R.id.tv_done);
        tvEdit = view.findViewById(R.id.tv_edit);
        civProfilePic = view.findViewById(R.id.civProfilePic);
        etFirstName = view.findViewById(R.id.et_first_name);
        etPhoneNumber = view.findViewById(R.id.et_phone_number);
        etLastName = view.findViewById(R.id.et_last_name);
        lytUploadImageProgress = view.findViewById(R.id.lyt_upload_image_progress);
        tvProgressValue = view.findViewById(R.id.tv_progress_value);
        tvUploadingText = view.findViewById(R.id.tv_uploading_text);
        progressUploadImg = view.findViewById(R.id.progress_upload_img);
        // preferences has to exist before the fields below are filled and before the observers,
        // which write to it, are registered.
        preferences = new AppPreferences(requireContext());
        etFirstName.setText(preferences.getString("firstName"));
        etLastName.setText(preferences.getString("lastName"));
        // The phone-number field shows the stored userId value.
        etPhoneNumber.setText(preferences.getString("userId"));
        sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.please_wait));
        sweetAlertDialog.setCancelable(false);

        // The stored picture is downloaded only for a non-empty path; otherwise civProfilePic
        // keeps what the layout gives it.
        if (preferences.getString("imagePath") != null && !preferences.getString("imagePath").isEmpty()) {
            ImageUtils.downloadImage(requireContext(), preferences.getString("imagePath"), civProfilePic, false);
        }
        // The ViewModel is scoped to this fragment, and init() runs before its LiveData is
        // observed. Both observers use the view lifecycle owner, so they stop when the view is
        // destroyed.
        profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        profileViewModel.init();
        // Hides the upload progress layout for every result. On a 200, it stores the names and
        // image path returned by the server, so the next init and edit tap see them, and then
        // shows a success dialog that cannot be cancelled.
        profileViewModel.getUpdateUserLiveData().observe(getViewLifecycleOwner(), resource -> {
            lytUploadImageProgress.setVisibility(View.GONE);

            if (resource != null) {
                if (resource.getStatusCode() != null && resource.getStatusCode() == 200) {

                    preferences.putString("firstName", resource.getData().getSubscriber().getFirstName());
                    preferences.putString("lastName", resource.getData().getSubscriber().getLastName());
                    preferences.putString("imagePath", resource.getData().getSubscriber().getImage());

                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
                    sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
                    sweetAlertDialog.setTitleText(getString(R.string.profile_updated));
                    sweetAlertDialog.setCancelable(false);
                    sweetAlertDialog.show();
                    sweetAlertDialog.setConfirmText(getString(R.string.ok));
                    sweetAlertDialog.setConfirmClickListener(sDialog -> {
                        sDialog.dismiss();
                        // Confirming finishes the whole host activity rather than popping only
                        // this fragment.
                        requireActivity().finish();
                    });
                } else {
                    // On any non-200 or null result the preview falls back to the stored picture,
                    // or the default avatar without one, discarding the locally picked image.
                    civProfilePic.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.user));
                    ImageUtils.downloadImage(requireContext(), preferences.getString("imagePath"), civProfilePic, false);
                }
            } else {
                civProfilePic.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.user));
                ImageUtils.downloadImage(requireContext(), preferences.getString("imagePath"), civProfilePic, false);
            }
        });

        // Dismisses the shared progress dialog for every result. On a 200, it clears the stored
        // image path, so the next edit tap computes canDelete as false, and resets the preview to
        // the default avatar. Other results show no message.
        profileViewModel.deleteProfilePicLiveData().observe(getViewLifecycleOwner(), resource -> {
            sweetAlertDialog.dismiss();
            if (resource != null) {
                if (resource.getStatusCode() != null && resource.getStatusCode() == 200) {
                    preferences.putString("imagePath", "");
                    civProfilePic.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.user));

                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.SUCCESS_TYPE);
                    sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
                    sweetAlertDialog.setTitleText(getString(R.string.pic_deleted));
                    sweetAlertDialog.setCancelable(false);
                    sweetAlertDialog.setConfirmText(getString(R.string.ok));
                    sweetAlertDialog.show();
                    sweetAlertDialog.setConfirmClickListener(Dialog::dismiss);
                }
            }
        });

    }


    @Override
    public void onProgressUpdate(int percentage) {
        if (getContext() != null) {
            tvProgressValue.setText(String.format("%s%%", String.valueOf(percentage)));
            float result = percentage / 100.0f;
            progressUploadImg.setProgress(result);
        }

    }

    @Override
    public void onError() {
        // Like onProgressUpdate, nothing is shown once the fragment has been detached.
        if (getContext() == null) return;
        lytUploadImageProgress.setVisibility(View.GONE);

        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(requireContext(), SweetAlertDialog.ERROR_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(ContextCompat.getColor(requireContext(), R.color.mainAppColor));
        sweetAlertDialog.setTitleText(getString(R.string.upload_image_failed));
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
        sweetAlertDialog.setConfirmClickListener(Dialog::dismiss);
    }

    @Override
    public void onFinish() {
        tvProgressValue.setText(String.format("%s%%", String.valueOf(100)));
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the activity after it detaches.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives canDelete, so the sheet can offer deletion only when a picture is stored.
         */
        void onOpenBottomSheet(boolean userHasPic);
    }

    /**
     * Entry point for the host to start deleting the stored picture.
     */
    public void onDeletePicture() {
        callDeleteProfilePicAPI();
    }

    /**
     * With no network, the progress dialog is never shown. Otherwise the dialog stays up until the
     * deleteProfilePicLiveData observer dismisses it.
     */
    private void callDeleteProfilePicAPI() {
        if (!Utils.isNetworkAvailable(requireContext())) {
            Utils.showNetworkErrorDialog(requireActivity());
        } else {
            sweetAlertDialog.show();
            profileViewModel.deleteProfilePic();
        }
    }

    /**
     * On API 23 and later, read-storage permission is needed before the capture intent starts; if
     * it is missing, requestStorageAccess(false) launches the camera after the permission is
     * granted. The result comes back to onActivityResult under code 160.
     */
    public void onOpenCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, 160);
            } else {
                requestStorageAccess(false);
            }
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, 160);
        }
    }

    public void onOpenGallery() {
        // Picks any image type with ACTION_PICK inside a chooser, with no permission check; the
        // result comes back under code 1212.
        Intent pictureIntent = new Intent();
        pictureIntent.setType("image/*");
        pictureIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(
                Intent.createChooser(pictureIntent, getString(R.string.select_profile_pic)), 1212);
    }

    /**
     * Handles camera results that carry only a thumbnail bitmap in the "data" extra. The bitmap is
     * shown straight away, saved to MediaStore to get a URI, and that URI is resolved to a path.
     * If the path does not resolve, imageFile becomes null, so the next update sends the names
     * only.
     */
    public void displayImage(Intent data) {

        // If data is not null, get the extras from and show the taken image
        if (data != null && data.getExtras() != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            civProfilePic.setImageBitmap(bitmap);
            selectedImage = getImageUri(bitmap);
            String path = ImageUtils.getPathFromURI(selectedImage, requireActivity());
            imageFile = path != null ? new File(path) : null;

        }
    }

    /**
     * To get the local path of the saved image and convert the captured bitmap to URI
     *
     * @param inImage image
     * @return image path in form of URI
     */
    public Uri getImageUri(Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage saves the bitmap to the shared media store under the title "title" and
        // returns its content URI as a string, or null if saving fails.
        String path = MediaStore.Images.Media.insertImage(requireActivity().getContentResolver(), inImage, "title", null);
        return path != null ? Uri.parse(path) : null;
    }


    /**
     * Does nothing if read permission is already granted. Otherwise it asks for read and write
     * storage together, and continues only when both are granted. openBottomSheet decides whether
     * to open the sheet or launch the camera. A denial does nothing further.
     */
    private void requestStorageAccess(boolean openBottomSheet) {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            Dexter.withContext(requireContext()).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        if (openBottomSheet) {
                            mListener.onOpenBottomSheet(canDelete);
                        } else {
                            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(takePicture, 160);
                        }
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // Asks again straight away without showing any rationale screen of its own.
                    token.continuePermissionRequest();
                }
            }).withErrorListener(new PermissionRequestErrorListener() {
                @Override
                public void onError(DexterError dexterError) {
                    // Shows any Dexter failure as a short toast with the error appended.
                    Toast.makeText(requireContext(), "Occurred! " + dexterError, Toast.LENGTH_SHORT).show();
                }
            }).onSameThread().check();
        }
    }
}

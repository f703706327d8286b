/*
 * Hosts one frame (R.id.lyt_other_frame) and loads into it the screen named by the fragment class
 * name in the launching intent, copying the other intent extras into that fragment's arguments. It
 * also runs the SMS user-consent flow. onCreate starts listening, and onStart registers a receiver
 * that launches the consent prompt while a verification screen is visible. onActivityResult then
 * pulls a four-digit code from the returned message and passes it to VerifySubscriptionFragment.
 * The activity also receives the profile-picture bottom sheet's choices and forwards camera,
 * gallery and delete actions to EditProfileFragment. The camera result comes back through
 * onActivityResult under request code 160.
 */
package com.pridalio.storyrbt.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.LoadFragment;
import com.pridalio.storyrbt.interfaces.OnSelectImageSelection;
import com.pridalio.storyrbt.pojo.Category;
import com.pridalio.storyrbt.pojo.Story;
import com.pridalio.storyrbt.services.SmsBroadcastReceiver;
import com.pridalio.storyrbt.ui.fragments.bottomsheetfragments.ChooseLibraryCameraBottomSheetFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.CategorySelectionFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.DeleteReassignStoryFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.EditProfileFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.FaqFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.HelpCenterFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.LanguagesFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.PlanSelectionFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.ProfileOverviewFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.SelectedVideosFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.SettingsFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.SpecificCategoryFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.TermsConditionsFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.VerifySubscriptionFragment;
import com.pridalio.storyrbt.ui.fragments.splashfragments.VerificationFragment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description: It is the navigation activity for opening the fragments
 */
public class OtherActivity extends BaseActivity implements EditProfileFragment.OnFragmentInteractionListener,
        OnSelectImageSelection, VerifySubscriptionFragment.OnFragmentInteractionListener {

    /**
     * Holds the fully qualified class name of the screen to load, compared against each
     * candidate's Class.getName(). The empty default is overwritten by getStringExtra, which gives
     * null when the extra is absent, and a null name makes loadAppropriateFragment call
     * onBackPressed.
     */
    private String fragmentName = "";
    /**
     * Holds the video files passed in by the caller. They are forwarded to the category and
     * selected-videos screens and deleted from storage when the user backs out of category
     * selection.
     */
    private List<File> videoPathsList;
    private ArrayList<Integer> videoIds;
    private int categoryId;
    private boolean fromLibraryCategories;
    /**
     * Picks the value broadcast when leaving category selection: 0 when true, 1 otherwise.
     */
    private boolean fromCamera;
    private boolean deleteStory;
    private Category category;
    private Story story;
    /**
     * A new instance replaces this on every onStart and is unregistered in onStop, so each
     * registration is paired with one unregistration.
     */
    private SmsBroadcastReceiver smsBroadcastReceiver;
    /**
     * Kept distinct from the camera request code 160 so onActivityResult can tell the two results
     * apart.
     */
    private static final int REQ_USER_CONSENT = 200;
    /**
     * Not read or changed in this activity.
     */
    private boolean stopConsent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        // The screen is loaded before the consent listener starts. With no fragmentName this call
        // has already asked to finish the activity, but startSmsUserConsent still runs because
        // finish only schedules the close.
        loadAppropriateFragment();
        startSmsUserConsent();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here rather than in onCreate mirrors the unregister in onStop, and each
        // restart gets a fresh receiver.
        registerBroadcastReceiver();
    }
    @Override
    public void onStop() {
        super.onStop();
        if (smsBroadcastReceiver != null) {
            unregisterReceiver(smsBroadcastReceiver);
        }
    }

    /**
     * Desc: Starts listening for an incoming SMS through the user consent API
     */
    private void startSmsUserConsent() {
        // The consent request is made once per creation. Both callbacks are empty, so a failed
        // start is silently ignored.
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        //We can add sender phone number or leave it blank
        client.startSmsUserConsent(null).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    /**
     * Registers broadcast receiver
     */
    private void registerBroadcastReceiver() {
        smsBroadcastReceiver = new SmsBroadcastReceiver();
        // A consent intent is launched only while a verification screen is showing. Otherwise it
        // is dropped and the SMS is never read.
        smsBroadcastReceiver.smsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener() {
            @Override
            public void onSuccess(Intent intent) {
                if(checkVerificationFragmentVisibility()) {
                    startActivityForResult(intent, REQ_USER_CONSENT);
                }
            }
            @Override
            public void onFailure() {
            }
        };
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Passing SmsRetriever.SEND_PERMISSION limits delivery to senders that hold that
        // permission. The null handler runs onReceive on the main thread.
        registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
    }

    /**
     * Desc: checks if verfication fragment is visible
     */
    private Boolean checkVerificationFragmentVisibility(){
        // Walks every fragment the manager holds, skips null entries, and returns true at the
        // first visible fragment of either verification type.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for(Fragment fragment : fragmentList){
            // Either verification screen counts, but getOtpFromMessage hands the code only to
            // VerifySubscriptionFragment.
            if(fragment != null && fragment.isVisible() && (fragment instanceof VerificationFragment || fragment instanceof VerifySubscriptionFragment)){
                    return true;
            }
        }
        return false;
    }
    /**
     * Desc: generic method for loading the user fragments
     */
    private void loadAppropriateFragment(){

        // Every extra is read whether or not the chosen screen needs it. Absent extras leave null,
        // 0 or false.
        if(getIntent() != null){
            fragmentName = getIntent().getStringExtra("fragmentName");
            videoPathsList = (List<File>) getIntent().getSerializableExtra("videoPath");
            // The key "category'" includes the trailing quote. Callers putting the extra and the
            // bundle key for SpecificCategoryFragment below must use exactly the same string, or
            // the category arrives as null.
            category = (Category) getIntent().getSerializableExtra("category'");
            categoryId = getIntent().getIntExtra("categoryId",0);
            fromLibraryCategories = getIntent().getBooleanExtra("fromCategories",false);
            videoIds = getIntent().getIntegerArrayListExtra("videoIds");
            story = (Story) getIntent().getSerializableExtra("story");
            deleteStory = getIntent().getBooleanExtra("delete",false);
            fromCamera = getIntent().getBooleanExtra("fromCamera",false);
        }
        // The bundle is shared, but only the branch taken fills it, so each screen receives only
        // its own keys.
        Bundle bundle = new Bundle();
        if(fragmentName != null){
            // A name that matches no branch loads nothing and leaves the frame empty without
            // finishing.
            if(fragmentName.equals(ProfileOverviewFragment.class.getName()))
                LoadFragment.loadActivityFragment(new ProfileOverviewFragment(), ProfileOverviewFragment.class.getName(),this,R.id.lyt_other_frame);

            else if(fragmentName.equals(EditProfileFragment.class.getName()))
                LoadFragment.loadActivityFragment(new EditProfileFragment(), EditProfileFragment.class.getName(),this,R.id.lyt_other_frame);

            else if(fragmentName.equals(CategorySelectionFragment.class.getName())) {
                bundle.putSerializable("videoPath", (Serializable) videoPathsList);
                LoadFragment.loadActivityFragmentWithData(new CategorySelectionFragment(), CategorySelectionFragment.class.getName(), this, bundle, R.id.lyt_other_frame);
            }
            else if(fragmentName.equals(SpecificCategoryFragment.class.getName())) {
                bundle.putSerializable("category'", category);
                LoadFragment.loadActivityFragmentWithData(new SpecificCategoryFragment(), SpecificCategoryFragment.class.getName(), this, bundle, R.id.lyt_other_frame);
            }
            else if(fragmentName.equals(SelectedVideosFragment.class.getName())) {
                bundle.putSerializable("videoPath", (Serializable) videoPathsList);
                bundle.putInt("categoryId",categoryId);
                bundle.putBoolean("fromCategories",fromLibraryCategories);
                bundle.putIntegerArrayList("videoIds",videoIds);
                LoadFragment.loadActivityFragmentWithData(new SelectedVideosFragment(), SelectedVideosFragment.class.getName(), this, bundle, R.id.lyt_other_frame);
            }
            else if(fragmentName.equals(DeleteReassignStoryFragment.class.getName())) {
                bundle.putSerializable("story",story);
                bundle.putBoolean("delete",deleteStory);
                LoadFragment.loadActivityFragmentWithData(new DeleteReassignStoryFragment(), DeleteReassignStoryFragment.class.getName(), this, bundle, R.id.lyt_other_frame);
            }
            else if(fragmentName.equals(SettingsFragment.class.getName())) {
                LoadFragment.loadActivityFragment(new SettingsFragment(), SettingsFragment.class.getName(),this,R.id.lyt_other_frame);
            }
            else if(fragmentName.equals(FaqFragment.class.getName())) {
                LoadFragment.loadActivityFragment(new FaqFragment(), FaqFragment.class.getName(),this,R.id.lyt_other_frame);
            }
            else if(fragmentName.equals(TermsConditionsFragment.class.getName())) {
                LoadFragment.loadActivityFragment(new TermsConditionsFragment(), TermsConditionsFragment.class.getName(),this,R.id.lyt_other_frame);
            }
            else if(fragmentName.equals(HelpCenterFragment.class.getName())) {
                LoadFragment.loadActivityFragment(new HelpCenterFragment(), HelpCenterFragment.class.getName(),this,R.id.lyt_other_frame);
            }
            else if(fragmentName.equals(LanguagesFragment.class.getName())) {
                LoadFragment.loadActivityFragment(new LanguagesFragment(), LanguagesFragment.class.getName(),this,R.id.lyt_other_frame);
            }
            else if(fragmentName.equals(PlanSelectionFragment.class.getName())) {

                // Plan selection is the only branch that loads two screens into the same frame,
                // SettingsFragment first and then PlanSelectionFragment(true). It uses
                // loadFragment where every other branch uses loadActivityFragment.
                LoadFragment.loadFragment(new SettingsFragment(), SettingsFragment.class.getName(),this,R.id.lyt_other_frame);
                LoadFragment.loadFragment(new PlanSelectionFragment(true), PlanSelectionFragment.class.getName(),this,R.id.lyt_other_frame);
            }
        }
        else onBackPressed();

        // Whatever screen was loaded, an actionDescription extra is parsed as a URI and opened
        // with ACTION_VIEW. If no app can handle it, startActivity throws
        // ActivityNotFoundException.
        if(getIntent().getStringExtra("actionDescription") != null){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("actionDescription"))));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume because setSystemUiVisibility replaces the whole flag set.
        // Afterwards only the light status bar flag is set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void onBackPressed() {

        // Category selection is looked up by the tag it was loaded with, which is its class name.
        CategorySelectionFragment categorySelectionFragment = (CategorySelectionFragment) getSupportFragmentManager().
                findFragmentByTag(CategorySelectionFragment.class.getName());
        if(categorySelectionFragment != null && categorySelectionFragment.isVisible()) {
            Intent intent = new Intent("videoIntent");
            // Leaving category selection deletes the caller's video files and broadcasts action
            // videoIntent. The broadcast carries 0 when the videos came from the camera and 1
            // otherwise, and the activity then closes without popping the back stack.
            ImageUtils.deleteFromExternalStorage(videoPathsList);
            if(fromCamera) {
                intent.putExtra("videoIntent", 0);
            }
            else{
                intent.putExtra("videoIntent", 1);
            }
            sendBroadcast(intent);
            finish();
        }
        else if(getSupportFragmentManager().getBackStackEntryCount() > 1){
            getSupportFragmentManager().popBackStackImmediate();
        }
        else finish();
    }

    @Override
    public void onOpenBottomSheet(boolean canDelete) {
        // The sheet is given this activity, which implements OnSelectImageSelection, and receives
        // the editProfilePic and canDelete flags as arguments.
        Bundle bundle = new Bundle();
        bundle.putBoolean("editProfilePic", true);
        bundle.putBoolean("canDelete", canDelete);
        ChooseLibraryCameraBottomSheetFragment addCameraGallerySheetFragment = new ChooseLibraryCameraBottomSheetFragment(this);
        addCameraGallerySheetFragment.setArguments(bundle);
        addCameraGallerySheetFragment.show(getSupportFragmentManager(), addCameraGallerySheetFragment.getTag());
    }

    @Override
    public void openCamera() {
        // Below API 23, permissions are granted at install time, so the camera is launched without
        // a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED){
                Intent pickPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Request code 160 is shared by all three camera launches. Its result is routed to
                // EditProfileFragment in onActivityResult.
                startActivityForResult(pickPictureIntent, 160);
            }
            else
                requestStorageAccess();
        }
        else{
            Intent pickPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(pickPictureIntent, 160);
        }
    }

    /**
     * Requests both storage permissions through Dexter and launches the camera with code 160 only
     * when all are granted. A partial or denied grant ends silently, and nothing happens if read
     * access was granted after openCamera checked it.
     */
    private void requestStorageAccess(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
        Dexter.withContext(this).withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).withListener(new MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted())
                {
                    Intent pickPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(pickPictureIntent, 160);
                }
            }
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continuing the request shows the system prompt again without an app-specific
                // rationale.
                token.continuePermissionRequest();
            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override public void onError(DexterError error) {
                // Any DexterError, such as a request already in progress, is shown as a short
                // toast.
                Toast.makeText(OtherActivity.this, "Occurred! " + error, Toast.LENGTH_SHORT) .show();
            }
        })
                .onSameThread()
                .check();
    }
    }

    @Override
    public void openGallery(boolean isMultiselect) {
        // Gallery selection is delegated to EditProfileFragment and does nothing when that
        // fragment is not present. The isMultiselect flag is not used here.
        EditProfileFragment editProfileFragment = (EditProfileFragment) getSupportFragmentManager().findFragmentByTag(EditProfileFragment.class.getName());
        // Does nothing when EditProfileFragment is not in the manager under its class-name tag.
        if(editProfileFragment != null)
            editProfileFragment.onOpenGallery();
    }

    @Override
    public void deletePicture() {
        // Deletion works like gallery selection: it is handed to EditProfileFragment, found by its
        // class-name tag, and ignored when that fragment is absent.
        EditProfileFragment editProfileFragment = (EditProfileFragment) getSupportFragmentManager().findFragmentByTag(EditProfileFragment.class.getName());
        if(editProfileFragment != null)
            editProfileFragment.onDeletePicture();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked for this request. displayImage receives data as
        // delivered, which can be null when the capture is cancelled.
        if(requestCode == 160){
                EditProfileFragment editProfileFragment = (EditProfileFragment) getSupportFragmentManager().findFragmentByTag(EditProfileFragment.class.getName());
                if(editProfileFragment != null)
                editProfileFragment.displayImage(data);
        }
        else if (requestCode == REQ_USER_CONSENT) {
            // Only an accepted consent that carries data goes on to code extraction. A denied
            // prompt ends here.
            if ((resultCode == RESULT_OK) && (data != null)) {
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                getOtpFromMessage(message);
            }
        }
    }

    /**
     * Desc: Method for extracting Otp from SMS
     */
    private void getOtpFromMessage(String message){
        // The first group matches the empty string, so the pattern finds the first run of four
        // digits anywhere in the message. For "Your code is 48213", group 0 is "4821". A message
        // with no four adjacent digits yields nothing.
        Pattern pattern = Pattern.compile("(|^)\\d{4}");
        Matcher matcher = pattern.matcher(message);
        if(matcher.find()){
            String otp = matcher.group(0);
            // The fragment must still be visible when the result arrives, so a screen change
            // during the prompt means the code is dropped.
            VerifySubscriptionFragment verifySubscriptionFragment = (VerifySubscriptionFragment)
                    getSupportFragmentManager().findFragmentByTag(VerifySubscriptionFragment.class.getName());
            if(verifySubscriptionFragment != null && otp!= null && verifySubscriptionFragment.isVisible()) {
                verifySubscriptionFragment.onOtpReceived(otp);
            }
        }
    }


    @Override
    public void ResumeDisplayingConsent() {
    }

    @Override
    public void stopDisplayingConsent() {
    }
}

/*
 * Robolectric tests for the profile overview and edit screens: name checks, saving, a picture from
 * the gallery or camera, and deleting it. Before each test the backend is reset, the user is
 * signed in and storage permissions are granted, so the picture flows never stop at a permission
 * request. Picker and camera results are delivered with receiveResult, and the image bytes are
 * served through the shadow content resolver. Each save ends at the profile-updated dialog, whose
 * confirm button finishes the activity, and the outcome is read back from preferences.
 */
package com.pridalio.storyrbt.account;

import static com.pridalio.storyrbt.account.Acc.PHONE;
import static com.pridalio.storyrbt.account.Acc.str;
import static com.pridalio.storyrbt.account.Acc.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.ui.fragments.bottomsheetfragments.ChooseLibraryCameraBottomSheetFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.EditProfileFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.ProfileOverviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Reads the same preference store the screens write to.
     */
    private AppPreferences preferences;

    @Before
    public void signIn() {
        Acc.signedIn();
        preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Drawer "profile" → overview → Edit profile. */
    private static OtherActivity edit() {
        // Reaches the edit screen through the overview's button, as a user would.
        OtherActivity a = Acc.open(ProfileOverviewFragment.class);
        a.findViewById(R.id.btn_edit_profile).performClick();
        assertTrue(Acc.shown(a) instanceof EditProfileFragment);
        return a;
    }

    /** tv_edit opens the camera/library sheet; taps the row with this id in it. */
    private static void sheetRow(OtherActivity a, int row) {
        // The sheet is a fragment outside the frame, so it is found by type among all fragments
        // once idling has added it; get throws if it is missing.
        a.findViewById(R.id.tv_edit).performClick();
        Acc.shown(a);
        ChooseLibraryCameraBottomSheetFragment sheet = (ChooseLibraryCameraBottomSheetFragment) a.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof ChooseLibraryCameraBottomSheetFragment).findFirst().get();
        sheet.requireView().findViewById(row).performClick();
    }

    private void saveAndConfirm(OtherActivity a) {
        a.findViewById(R.id.tv_done).performClick();
        // Waits for the success dialog, then confirms it; confirming must finish the activity.
        Acc.confirm(Acc.dialog(str(R.string.profile_updated)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void overviewThenEditedNameIsSavedOnTheBackend() {
        OtherActivity a = Acc.open(ProfileOverviewFragment.class);
        // The overview joins the first and last name with a space.
        assertEquals("Ann Lee", text(a, R.id.tv_name));
        a.findViewById(R.id.btn_edit_profile).performClick();
        assertTrue(Acc.shown(a) instanceof EditProfileFragment);
        assertEquals("Lee", text(a, R.id.et_last_name));
        assertEquals(PHONE, text(a, R.id.et_phone_number));
        ((EditText) a.findViewById(R.id.et_first_name)).setText("Boris");
        saveAndConfirm(a);
        assertEquals("Boris", preferences.getString("firstName"));
    }

    @Test
    public void namesMustBePresentAndThreeLettersLong() {
        OtherActivity a = edit();
        EditText first = a.findViewById(R.id.et_first_name), last = a.findViewById(R.id.et_last_name);
        // A name of " Bo " trims to "Bo", two letters, and gets the minimum-length error. So names
        // are trimmed before the length check.
        String[][] cases = {{"", "Lee", "first", str(R.string.required_field)}, {" Bo ", "Lee", "first", str(R.string.min_3_chars)},
                {"Ann", "", "last", str(R.string.required_field)}, {"Ann", "Li", "last", str(R.string.min_3_chars)}};
        for (String[] c : cases) {
            first.setText(c[0]);
            last.setText(c[1]);
            first.setError(null);
            last.setError(null);
            a.findViewById(R.id.tv_done).performClick();
            assertEquals(c[3], String.valueOf((c[2].equals("first") ? first : last).getError()));
        }
        Acc.shown(a);
        // No dialog means nothing was saved, and the stored first name keeps its signed-in value.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Ann", preferences.getString("firstName"));
    }

    @Test
    public void pictureFromTheGalleryIsUploadedThenDeleted() {
        OtherActivity a = edit();
        sheetRow(a, R.id.lyt_choose_from_library);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The picker is wrapped in a chooser, so ACTION_PICK sits in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        // Supplies a fresh stream over the 8x8 PNG each time the picked URI is opened.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        saveAndConfirm(a);
        String image = preferences.getString("imagePath");
        // After upload, the stored path points at the local backend; the assertion message shows
        // the value.
        assertTrue(image, image.startsWith("http://127.0.0.1:"));

        OtherActivity again = edit();
        // The delete row removes the picture, and the stored path becomes empty.
        sheetRow(again, R.id.lyt_delete);
        Acc.confirm(Acc.dialog(str(R.string.pic_deleted)));
        assertEquals("", preferences.getString("imagePath"));
    }

    @Test
    public void pictureFromTheCameraIsUploaded() {
        OtherActivity a = edit();
        sheetRow(a, R.id.lyt_chose_from_camera);
        thumbnailTaken(a);
        saveAndConfirm(a);
        assertFalse(preferences.getString("imagePath").isEmpty());
    }

    /** The camera app the screen started returns a thumbnail only. */
    private static void thumbnailTaken(OtherActivity a) {
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // Robolectric's MediaStore files need JVM flags the build lacks: the saved bytes stay in memory.
        Uri saved = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Whatever the screen writes to this URI is kept in memory, and the supplier below reads
        // the same bytes back.
        shadowOf(a.getContentResolver()).registerOutputStream(saved, jpeg);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(saved, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The result carries only an 8x8 bitmap in "data" and no file URI.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void cameraStartedByTheScreenUsesTheThumbnail() {
        OtherActivity a = edit();
        ((EditProfileFragment) Acc.shown(a)).onOpenCamera();
        thumbnailTaken(a);
        saveAndConfirm(a);
        assertFalse(preferences.getString("imagePath").isEmpty());
    }

    @Test
    public void cameraPictureWithoutAFileSavesTheNames() {
        OtherActivity a = edit();
        sheetRow(a, R.id.lyt_chose_from_camera);
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        // saved, but not readable back as a file
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());
        // Only an output stream is registered, so the saved picture can't be read back; the save
        // must still end at the dialog.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        saveAndConfirm(a);
    }

    @Test
    public void uploadFailingAfterLeavingShowsNothing() {
        OtherActivity a = edit();
        EditProfileFragment f = (EditProfileFragment) Acc.shown(a);
        a.findViewById(R.id.iv_back).performClick();
        // An error reported after the back press must not open any dialog.
        f.onError();
        assertNull(ShadowDialog.getLatestDialog());
    }
}

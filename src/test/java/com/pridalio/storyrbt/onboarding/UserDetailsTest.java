/*
 * Tests the details form that a new user reaches after the first verification; setUp ends on
 * UserDetailsFragment for that user. The happy path picks a picture, fills both names, uploads,
 * confirms the success dialog and reaches plan selection with everything stored. Other tests check
 * that empty or short names are refused without any dialog, and that an upload error arriving
 * after the user left shows nothing.
 */
package com.pridalio.storyrbt.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.ui.activities.SplashActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.PlanSelectionFragment;
import com.pridalio.storyrbt.ui.fragments.splashfragments.UserDetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Name and picture after the first verification (UserDetailsFragment → multipart subscriber/UpdateUser). */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {

    private BackendStandIn backend;
    /**
     * SplashActivity that shows UserDetailsFragment once setUp ends.
     */
    private SplashActivity activity;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        // Storage read permission is granted up front, so the picture path runs with it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Flow.codeScreen(Flow.PHONE);
        Flow.enterCode(activity, backend.lastOtp(Flow.PHONE));
        TestSupport.idleUntil(() -> Flow.shown(activity) instanceof UserDetailsFragment);
    }

    @Test
    public void nameAndPictureAreSavedThenPlansFollow() {
        // A real 40×40 PNG is made in memory and served for the content Uri, so the app decodes an
        // actual image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://gallery/picked/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        activity.findViewById(R.id.civPicture).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // Answers the picker started by the picture tap with that Uri.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        ((EditText) activity.findViewById(R.id.et_first_name)).setText("Ann");
        ((EditText) activity.findViewById(R.id.et_last_Name)).setText("Lee");
        activity.findViewById(R.id.btn_proceed).performClick();
        // The upload progress layout shows right after proceed, before any answer arrives.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_upload_image_progress).getVisibility());

        // The upload ends in a SUCCESS_TYPE dialog; confirming it moves on to plans.
        Flow.tapDialog(SweetAlertDialog.SUCCESS_TYPE, R.id.confirm_button);
        TestSupport.idleUntil(() -> Flow.shown(activity) instanceof PlanSelectionFragment);
        AppPreferences preferences = new AppPreferences(activity);
        assertEquals("Ann", preferences.getString("firstName"));
        assertEquals("Lee", preferences.getString("lastName"));
        // The saved image URL is built from the backend's base URL with api/v1/ replaced by
        // files/u/, so a base ending in /api/v1/ gives a path under /files/u/.
        assertTrue(preferences.getString("imagePath").startsWith(backend.baseUrl().replace("api/v1/", "files/u/")));
        assertTrue(preferences.getBoolean("hasFilledDetails"));
    }

    @Test
    public void emptyAndShortNamesAreRefused() {
        EditText first = activity.findViewById(R.id.et_first_name), last = activity.findViewById(R.id.et_last_Name);
        // Each case gives first name, last name, which field should be refused, and the expected
        // message key. "  Al " has five characters but is refused as shorter than three, so
        // surrounding spaces do not count.
        String[][] cases = {{"", "Lee", "first", "required_field"}, {"  Al ", "Lee", "first", "min_3_chars"},
                {"Ann", "", "last", "required_field"}, {"Ann", "Li", "last", "min_3_chars"}};
        for (String[] c : cases) {
            first.setText(c[0]);
            last.setText(c[1]);
            // Errors are cleared each round so the assert sees only the error from this click.
            first.setError(null);
            last.setError(null);
            activity.findViewById(R.id.btn_proceed).performClick();
            EditText refused = c[2].equals("first") ? first : last;
            int message = c[3].equals("required_field") ? R.string.required_field : R.string.min_3_chars;
            assertEquals(activity.getString(message), String.valueOf(refused.getError()));
        }
        // Refused input neither opens a dialog nor leaves the form.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Flow.sweetDialog());
        assertTrue(Flow.shown(activity) instanceof UserDetailsFragment);
    }

    @Test
    public void uploadFailingAfterLeavingShowsNothing() {
        UserDetailsFragment details = (UserDetailsFragment) Flow.shown(activity);
        // Leaves the form first, then reports the upload error as a late callback would.
        activity.findViewById(R.id.iv_back).performClick();
        details.onError();
        assertNull(Flow.sweetDialog());
    }
}

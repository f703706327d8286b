/*
 * Base for screens that run the force-update check on creation and answer its callback with a
 * non-cancelable update dialog. On the splash screen the dialog waits for the splash fragment to
 * be showing; on other screens it appears at once. Declining exits the app's task, while updating
 * opens the store link.
 */
package com.pridalio.storyrbt.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ForceUpdateChecker;
import com.pridalio.storyrbt.ui.App;

public class BaseActivity extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as the listener before check(), so onUpdateNeeded is called back
        // here with the store URL.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onUpdateNeeded(String storeUrl) {

        Activity currentActivity = App.getInstance().getCurrentActivity();
        AppPreferences preferences = new AppPreferences(this);
        // No dialog is shown when App reports no live activity.
        if (currentActivity != null) {
            if (currentActivity instanceof SplashActivity) {
                // On the splash screen, visibility is checked after 1 second. Only if the splash
                // fragment is visible then does the dialog follow 2 more seconds later, 3 seconds
                // in all; otherwise no dialog appears.
                new Handler().postDelayed(() -> {
                    if (SplashActivity.splashActivity.checkSplashFragmentVisibility()) {
                        new Handler().postDelayed(() -> displayForceUpdateDialog(storeUrl), 2000);
                    }
                }, 1000);

            } else {
                displayForceUpdateDialog(storeUrl);
            }
        }
    }

    private void redirectStore(String updateUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Handle Update dialog for forcible update
     *
     * @param storeUrl store URL opened by the update button
     */
    private void displayForceUpdateDialog(String storeUrl) {

        SweetAlertDialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        alertDialog.setTitleText(getString(R.string.new_version));
        alertDialog.setContentText(getString(R.string.update_app));
        alertDialog.setCancelable(false);
        alertDialog.setCancelButton(getString(R.string.No_thanks), SweetAlertDialog::dismiss);

        // The decline button closes the dialog and finishAffinity finishes this task's activities,
        // so declining leaves the app.
        alertDialog.setCancelButton(getString(R.string.No_thanks), sweetAlertDialog -> {
            sweetAlertDialog.dismiss();
            finishAffinity();
        });

        alertDialog.setConfirmButton(getString(R.string.update), sweetAlertDialog -> {

            // The update button opens the store URL and leaves the dialog in place.
            redirectStore(storeUrl);

        });

        try {
            // If the dialog cannot be shown, the exception is only logged.
            alertDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Application subclass that publishes itself through a static instance and remembers the most
 * recently created or resumed activity through a weak reference. At startup it initialises bundled
 * EmojiCompat and seeds Firebase Remote Config with the force-update defaults. BaseActivity calls
 * getCurrentActivity to decide how to present its force-update dialog.
 */
package com.pridalio.storyrbt.ui;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pridalio.storyrbt.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class App extends Application {

    /**
     * Assigned in onCreate, so getInstance and getContext return null before the Application has
     * been created.
     */
    private static App instance;
    private static final String TAG = "App";
    private static final String ADMIN_CHANNEL_ID = "1";
    private NotificationManager notificationManager;
    private FirebaseApp ucellApp;
    private boolean inReview = false;

    public App() {
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Builds a new map on every call, from locale tags such as "ru-RU" to display names read from
     * resources, so the names follow the current resource language.
     */
    public Map<String, String> availableLanguages() {
        Map<String, String> languageSupportedMap = new HashMap<>();
        languageSupportedMap.put("en-US", getString(R.string.english));
        languageSupportedMap.put("uz-Latn-UZ", getString(R.string.uzbek));
        languageSupportedMap.put("ru-RU", getString(R.string.russian));
        languageSupportedMap.put("bn-BD", getString(R.string.bangla));
        return languageSupportedMap;
    }


    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that static access works for the rest of startup.
        instance = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Created and resumed activities both overwrite the reference, so it points at
                // whichever event came last. The WeakReference does not keep a finished activity
                // alive, and get() returns null once the activity is collected.
                mActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                mActivity = new WeakReference<Activity>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        initializeEmojiCompat();
        forceUpdate();



    }

    // Activity ref to handle Alert Dailog box during App Update
    private WeakReference<Activity> mActivity = null;

    private void forceUpdate() {

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> map = new HashMap<>();
        // These defaults apply until fetched values are activated: no update required, and current
        // version "1.0.0".
        map.put("force_update_required", false);
        map.put("force_update_current_version", "1.0.0");
        map.put("force_update_store_url", "https://play.google.com/store/apps/details?id=com.pridalio.storyrbt");
        firebaseRemoteConfig.setDefaultsAsync(map);
        // fetch(60) accepts cached values up to 60 seconds old. On success, fetchAndActivate
        // fetches again and makes the values active; a failed fetch leaves the defaults in place.
        firebaseRemoteConfig.fetch(60)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "remote config is fetched.");
                            firebaseRemoteConfig.fetchAndActivate();
                        }
                    }
                });


    }


    /**
     * Handles file logger initialization
     */
    private void initializeFileLogger() {
        // Creates the log folder under external storage, then starts each call with an empty
        // AppLogs file: when createNewFile reports that the file already exists, it is deleted and
        // created again.
        String logPath = Environment.getExternalStorageDirectory() + File.separator + "/StoryRBTLogs" + File.separator;
        File file = new File(logPath);
        if (!file.exists()) {
            file.mkdirs();
            file.setReadable(true);
        }
        logPath = logPath + "AppLogs";
        File logFile = new File(logPath);
        try {
            boolean created = logFile.createNewFile();
            if (!created) {
                logFile.delete();
                logFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The folder and file are made whether or not the permission is granted, but FL is only
        // configured and enabled when WRITE_EXTERNAL_STORAGE is granted. The size cap 32 * 1024 *
        // 1024 equals 33,554,432 bytes.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            FL.init(new FLConfig.Builder(this)
                    .defaultTag("Default Tag")
                    .minLevel(0)
                    .logToFile(true)
                    .dir(logFile)
                    .retentionPolicy(1)
                    .maxFileCount(168)
                    .maxTotalSize(32 * 1024 * 1024L)
                    .build());

            FL.setEnabled(true);
        }
    }


    private void initializeEmojiCompat() {
        EmojiCompat.Config config = new BundledEmojiCompatConfig(this);
        EmojiCompat.init(config);
    }

    public Activity getCurrentActivity() {
        // Returns null if the tracked activity has been collected, and a new, unattached Activity
        // object if no activity has been tracked yet.
        return mActivity != null ? mActivity.get() : new Activity();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}

/*
 * Decides whether to prompt for an update from the values already active in the Remote Config
 * singleton. It neither fetches nor activates values, so it sees whatever the last activation
 * left. The Builder gathers a context and a listener, and its check() builds and runs the checker
 * at once. The listener fires only when the required flag is true and the remote version is
 * numerically newer than the installed versionName.
 */
package com.pridalio.storyrbt.common;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Reads the Remote Config values App sets (force_update_required, force_update_current_version,
 * force_update_store_url) and tells the listener when the installed version is older than the
 * current store version while an update is required.
 */
public class ForceUpdateChecker {

    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_URL = "force_update_store_url";

    private OnUpdateNeededListener onUpdateNeededListener;
    private Context context;

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    public static Builder with(@NonNull Context context) {
        return new Builder(context);
    }

    public ForceUpdateChecker(@NonNull Context context, OnUpdateNeededListener onUpdateNeededListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    public void check() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // With the flag false, nothing is read or compared and the listener is not called.
        if (remoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
            String currentVersion = remoteConfig.getString(KEY_CURRENT_VERSION);
            String appVersion = getAppVersion(context);
            String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);

            if (isNewer(currentVersion, appVersion) && onUpdateNeededListener != null) {
                onUpdateNeededListener.onUpdateNeeded(updateUrl);
            }
        }
    }

    /**
     * Compares dotted versions part by part as numbers, e.g. "1.10" is newer than "1.9".
     */
    private boolean isNewer(String currentVersion, String appVersion) {
        String[] current = currentVersion.split("\\.");
        String[] app = appVersion.split("\\.");
        // Runs to the length of the longer version and treats missing parts as 0, so "1.2" and
        // "1.2.0" compare equal and give false.
        for (int i = 0; i < Math.max(current.length, app.length); i++) {
            int c = i < current.length ? toNumber(current[i]) : 0;
            int a = i < app.length ? toNumber(app[i]) : 0;
            // The first differing part decides; for "2.0.1" against "2.0", 2 equals 2 and 0 equals
            // 0, then 1 against a missing 0 returns true.
            if (c != a) return c > a;
        }
        return false;
    }

    private int toNumber(String part) {
        // Non-digits are dropped, so "3b" counts as 3 and "beta" counts as 0.
        String digits = part.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private String getAppVersion(Context context) {
        String result = "";
        try {
            result = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // When the package info cannot be read or versionName is null, the result is "", which
        // splits into one empty part worth 0, so any remote version with a non-zero part counts as
        // newer.
        return result == null ? "" : result;
    }

    public static class Builder {

        private Context context;
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener);
        }

        public ForceUpdateChecker check() {
            ForceUpdateChecker forceUpdateChecker = build();
            forceUpdateChecker.check();

            return forceUpdateChecker;
        }
    }
}

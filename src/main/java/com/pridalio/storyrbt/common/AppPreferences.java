/*
 * Stores values in one private SharedPreferences file named "user", read and written through typed
 * getters and setters keyed by the string constants here. Writes use apply, so they reach memory
 * at once and are saved to disk in the background. getLanguageAbbrv combines stored keys, the
 * device locale and the app's language map to pick a language code.
 */
package com.pridalio.storyrbt.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridalio.storyrbt.ui.App;

import java.util.Locale;

public class AppPreferences {
    public static final String APP_PREFERENCES_FILE_NAME = "user";
    public static final String TOKEN = "token";
    public static final String IN_REVIEW = "inReview";
    public static final String IS_LOGGED_IN = "is_verified";
    public static final String FCM_TOKEN = "fcmToken";
    public static final String DEVICE_ID = "deviceId";
    public static final String IS_CALL_ACTIVITY_SHOWING = "is_showing";
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String APP_VERSION = "versionName";
    public static final String TERMS_ACCEPTED = "termsAccepted";
    public static final String SETTINGS_CLICKED = "settingsClicked";
    public static final String DYNAIMC_LINK_REFERRED_ID = "referrerId";

    private SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(APP_PREFERENCES_FILE_NAME, context.MODE_PRIVATE);
    }

    /**
     * A stored choice wins, and comes back null if "language" was never written. Otherwise the
     * first key in the available-languages map that equals the device language ignoring case, or
     * contains it case-sensitively, is returned, so a device language of "en" matches a key like
     * "en-GB". With no match it falls back to "en-US".
     */
    public String getLanguageAbbrv() {
        String langAbbrv = "en-US";
        if (getBoolean("isLanguageChosen"))
            langAbbrv = getString("language");
        else {
            for (String availableLanguage : App.getInstance().availableLanguages().keySet())
                if (availableLanguage.equalsIgnoreCase(Locale.getDefault().getLanguage()) || availableLanguage.contains(Locale.getDefault().getLanguage()))
                    return availableLanguage;

        }
        return langAbbrv;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public Boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * This clears every key in the file, not only tokens, so the stored language choice is wiped
     * too.
     */
    public void clearAuthPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}

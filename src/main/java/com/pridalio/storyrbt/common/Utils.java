/*
 * Static helpers used across the app: locale switching with restart, short endpoint labels for
 * request URLs, modal error and success dialogs, connectivity checks, contact and call-log reads,
 * date formatting, wake-lock and job scheduling for background work, DTMF key tones, and analytics
 * logging. Most methods act only on the Context or Activity passed in. Shared state lives in
 * static fields: the four error-dialog helpers share one networkErrorDialog, acquireLock and
 * releaseLock share one wake lock, and playTone sounds only after toggleToneGenerator(true) has
 * built the ToneGenerator under mToneGeneratorLock.
 */
package com.pridalio.storyrbt.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.appevents.AppEventsLogger;
import com.github.tamir7.contacts.Contacts;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.pojo.CallLogs;
import com.pridalio.storyrbt.pojo.LocalContact;
import com.pridalio.storyrbt.services.RestartServiceJob;
import com.pridalio.storyrbt.ui.App;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.SplashActivity;
import com.pridalio.storyrbt.ui.fragments.splashfragments.AuthenticationFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

/**
 * Every member is static except toggleToneGenerator. Turning the tone generator on or off
 * therefore needs a Utils instance, even though the generator it manages is a static field that
 * the static playTone reads.
 */
public class Utils {

    /**
     * Millisecond durations of the kind vibrate(context, duration) takes: 20 ms, 100 ms and half a
     * second.
     */
    public static final long SHORT_VIBRATE_LENGTH = 20;
    public static final long DEFAULT_VIBRATE_LENGTH = 100;
    public static final long LONG_VIBRATE_LENGTH = 500;
    /**
     * The DTMF stream and a relative volume on ToneGenerator's 0–100 scale are passed to the
     * ToneGenerator constructor in toggleToneGenerator. TONE_LENGTH_MS sets how long each key tone
     * lasts in playTone.
     */
    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_DTMF;
    private static final int TONE_RELATIVE_VOLUME = 80;
    private static final int TONE_LENGTH_INFINITE = -1;
    private static final int TONE_LENGTH_MS = 150;
    public static Locale sLocale;
    /**
     * Shared by the four error-dialog helpers. Three of them dismiss it first if it is still
     * showing, then assign a new dialog to it.
     */
    private static SweetAlertDialog networkErrorDialog;
    /**
     * Kept static so the button listener in startPowerSaverIntent can dismiss the dialog it
     * belongs to.
     */
    private static Dialog protectedAppsDialog;
    /**
     * Assigned by startPowerSaverIntent and read later by that method's click listener to record
     * that settings were opened.
     */
    private static AppPreferences preferences;
    /**
     * Created once by acquireLock and reused afterwards; releaseLock releases this same instance,
     * so acquire and release always act on one object.
     */
    private static PowerManager.WakeLock wakeLock;
    // wakelock variables
    private static String lockTag;
    // The ToneGenerator created to generate dialing tones
    private static ToneGenerator mToneGenerator;
    // The lock to synchronize on when accessing the ToneGenerator.
    private static final Object mToneGeneratorLock = new Object();
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static AppEventsLogger logger;
    /**
     * Millisecond units for getTimeAgo. DAY_MILLIS is computed in int first (86,400,000, within
     * int range) and then widened to double. A "month" here is 30 days and a "year" is 52 weeks,
     * which is 364 days.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final double DAY_MILLIS = 24 * HOUR_MILLIS;
    private static final double WEEK_MILLIS = 7 * DAY_MILLIS;
    private static final double MONTH_MILLIS = 30 * DAY_MILLIS;
    private static final double YEAR_MILLIS = 52 * WEEK_MILLIS;

    /**
     * Four full language tags are mapped to bare language codes; any other string, such as "fr",
     * goes to new Locale unchanged. The method sets both the JVM default locale and the activity's
     * resource configuration. It then finishes this activity and those below it in the task with
     * the same affinity, and starts MainActivity, so the screens are rebuilt with the new strings.
     */
    public static void setLocale(String lang, Activity activity, Class activityToRefresh) {
        if (lang.equals("en-US")) lang = "en";
        else if (lang.equals("uz-Latn-UZ")) lang = "uz";
        else if (lang.equals("ru-RU")) lang = "ru";
        else if (lang.equals("bn-BD")) lang = "bn";

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(locale);
        res.updateConfiguration(conf, dm);

        // Restarting after finishAffinity is what makes existing screens show the new locale.
        // updateConfiguration alone does not re-inflate views that are already on screen.
        Intent refresh = new Intent(activity, MainActivity.class);
        activity.finishAffinity();
        activity.startActivity(refresh);
    }

    /**
     * Reduces a request URL to a short endpoint label by testing a fixed list of path fragments in
     * order; the first substring match wins. For example, ".../api/story/myStories?page=2" returns
     * "story/myStories". Matching is case-sensitive, so a differently cased path misses every
     * branch and falls through to the fallback.
     */
    public static String endPointString(HttpUrl request) {
        String url = request.toString();

        if (url.contains("subscriber/termsConditions")) {
            return "subscriber/termsConditions";
        } else if (url.contains("subscriber/faq")) {
            return "subscriber/faq";
        } else if (url.contains("video/cdr")) {
            return "video/cdr";
        } else if (url.contains("subscriber/deleteProfile")) {
            return "subscriber/deleteProfile";
        } else if (url.contains("subscriber/resendOtp")) {
            return "subscriber/resendOtp";
        } else if (url.contains("subscriber/otpExpiry")) {
            return "subscriber/otpExpiry";
        } else if (url.contains("story/copiedStories")) {
            return "story/copiedStories";
        } else if (url.contains("story/copyStory")) {
            return "story/copyStory";
        } else if (url.contains("contact/addContacts")) {
            return "contact/addContacts";
        } else if (url.contains("subscriber/SubscribedUsers")) {
            return "subscriber/SubscribedUsers";
        } else if (url.contains("story/reassignStoryContacts")) {
            return "story/reassignStoryContacts";
        } else if (url.contains("story/storiesAssignedByUser")) {
            return "story/storiesAssignedByUser";
        } else if (url.contains("story/storiesAssignedToMe")) {
            return "story/storiesAssignedToMe";
        } else if (url.contains("subscriber/callAnswered")) {
            return "subscriber/callAnswered";
        } else if (url.contains("story/storiesAssignedByMe")) {
            return "story/storiesAssignedByMe";
        } else if (url.contains("story/setDefaultStory")) {
            return "story/setDefaultStory";
        } else if (url.contains("story/deleteStory")) {
            return "story/deleteStory";
        } else if (url.contains("subscriber/fcmToken")) {
            return "subscriber/fcmToken";
        } else if (url.contains("Story/CreateCategoryStory")) {
            return "Story/CreateCategoryStory";
        } else if (url.contains("video/UploadVideo")) {
            return "video/UploadVideo";
        } else if (url.contains("category/categories")) {
            return "category/categories";
        } else if (url.contains("story/myStories")) {
            return "story/myStories";
        } else if (url.contains("identity/refreshToken")) {
            return "identity/refreshToken";
        } else if (url.contains("subscriber/UpdateUser")) {
            return "subscriber/UpdateUser";
        } else if (url.contains("subscriber/verifyotp")) {
            return "subscriber/verifyotp";
        } else if (url.contains("subscriber/Register")) {
            return "subscriber/Register";
        } else {
            // The fallback keeps everything after the last slash, including any query string:
            // ".../user/profile?id=5" gives "profile?id=5".
            return url.substring(url.lastIndexOf('/') + 1);
        }

    }

    /**
     * Posts the work to the UI thread, so it can be called from a background thread. It returns
     * silently for a null or finishing activity, and a null title falls back to R.string.error.
     * The dialog is not cancelable, so only the confirm button closes it. Any exception while
     * building or showing the dialog is printed and swallowed.
     */
    public static void showErrorDialog(final Activity activity, final String title, final String message) {

        // The finishing check runs before the work is posted, so an activity that starts finishing
        // in between can still reach show(). The try/catch inside the posted block absorbs a
        // failure from that.
        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(() -> {
            try {
                if (networkErrorDialog != null && networkErrorDialog.isShowing())
                    networkErrorDialog.dismiss();

                networkErrorDialog = new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE);
                networkErrorDialog.setContentText(message);
                networkErrorDialog.setTitleText(title == null ? activity.getString(R.string.error) : title);
                networkErrorDialog.setConfirmText(activity.getString(R.string.ok));
                networkErrorDialog.setCancelable(false);
                networkErrorDialog.setConfirmClickListener(Dialog::dismiss);
                networkErrorDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows the no-connection dialog with the same non-cancelable setup. It assigns
     * networkErrorDialog directly without first dismissing a visible one, so a dialog from an
     * earlier call can stay on screen beneath it.
     */
    public static void showNetworkErrorDialog(final Activity activity) {

        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(() -> {
            networkErrorDialog = new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE);
            networkErrorDialog.setContentText(activity.getString(R.string.no_internet_connection_string));
            networkErrorDialog.setTitleText(activity.getString(R.string.no_connection));
            networkErrorDialog.setConfirmText(activity.getString(R.string.done));
            networkErrorDialog.setCancelable(false);
            networkErrorDialog.setConfirmClickListener(Dialog::dismiss);
            networkErrorDialog.show();
        });
    }

    /**
     * Same dismiss-then-replace flow as showErrorDialog, with fixed server-error title and message
     * and "done" as the confirm label.
     */
    public static void showServerErrorDialog(final Activity activity) {

        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(() -> {
            try {
                if (networkErrorDialog != null && networkErrorDialog.isShowing())
                    networkErrorDialog.dismiss();

                networkErrorDialog = new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE);

                networkErrorDialog.setContentText(activity.getString(R.string.server_error_message));
                networkErrorDialog.setTitleText(activity.getString(R.string.server_error));
                networkErrorDialog.setConfirmText(activity.getString(R.string.done));
                networkErrorDialog.setCancelable(false);
                networkErrorDialog.setConfirmClickListener(Dialog::dismiss);
                networkErrorDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Same dismiss-then-replace flow again, using the connection-error strings.
     */
    public static void showConnectionTimeOutDialog(final Activity activity) {

        if (activity == null || activity.isFinishing()) return;

        activity.runOnUiThread(() -> {
            try {
                if (networkErrorDialog != null && networkErrorDialog.isShowing())
                    networkErrorDialog.dismiss();

                networkErrorDialog = new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE);

                networkErrorDialog.setContentText(activity.getString(R.string.failed_to_connect_to_server));
                networkErrorDialog.setTitleText(activity.getString(R.string.connection_error));
                networkErrorDialog.setConfirmText(activity.getString(R.string.done));
                networkErrorDialog.setCancelable(false);

                networkErrorDialog.setConfirmClickListener(Dialog::dismiss);

                networkErrorDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Must be called on the main thread: unlike the error helpers, it neither posts to
     * runOnUiThread nor checks isFinishing. The confirm button dismisses the dialog and then
     * finishes the activity, so the screen ends once the user acknowledges the success.
     */
    public static void displaySuccessDialog(String message, Activity activity) {

        SweetAlertDialog pDialog;
        pDialog = new SweetAlertDialog(activity, SweetAlertDialog.SUCCESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(activity, R.color.mainAppColor));
        pDialog.setTitleText(message);
        pDialog.setCancelable(false);
        pDialog.show();
        pDialog.setConfirmText(activity.getString(R.string.ok));
        pDialog.setConfirmClickListener(sweetAlertDialog -> {
            sweetAlertDialog.dismiss();
            activity.finish();
        });
    }

    /**
     * Clears the local session and sends the user to the authentication screen. The is_verified
     * guard makes repeated calls return early: the first call clears the flag, so later calls
     * produce no second toast or restart. Profile preferences are blanked, and cached stories and
     * subscription status are cleared from the database. SplashActivity then starts with the
     * AuthenticationFragment class name in the "fragmentName" extra.
     */
    public static void redirectToRegisterScreen(Activity context, boolean showMessage) {
        AppPreferences preferences = new AppPreferences(context);

        if (!preferences.getBoolean("is_verified")) return;
        if (context.isFinishing()) return;

        if (showMessage) context.runOnUiThread(() -> Toast.makeText(context, context.getResources().getString(R.string.session_expired), Toast.LENGTH_SHORT).show());

        preferences.putBoolean("is_verified", false);
        preferences.putString("userId", "");
        preferences.putString("imagePath", "");
        preferences.putString("firstName", "");
        preferences.putString("lastName", "");

        // These database clears run synchronously on the calling thread, before the new activity
        // is started.
        AppDatabase.getInstance(context).storyDao().clearStories();
        AppDatabase.getInstance(context).subscriptionDao().clearStatus();

        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("fragmentName", AuthenticationFragment.class.getName());
        context.finishAffinity();
        context.startActivity(intent);
    }

    /**
     * On API 23+ it reads the active network's capabilities and returns true only for a cellular,
     * Wi-Fi or Ethernet transport. No active network, or any other transport, yields false. Below
     * API 23 it falls back to NetworkInfo.isConnected and treats any exception as no network. The
     * boxed Boolean it returns is never null.
     */
    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                NetworkCapabilities nc = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                }

                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true;
                }
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                }
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true;
                }
            } else {
                try {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        Log.i("update_status", "Network is available : true");
                        return true;
                    }
                } catch (Exception e) {
                    Log.i("update_status", "" + e.getMessage());
                }
            }
        }

        Log.i("update_status", "Network is available : FALSE ");
        return false;
    }

    /**
     * Content type for JSON request bodies; imageMediaType below gives multipart/form-data
     * instead.
     */
    public static MediaType mediaType() {
        return MediaType.parse("application/json");
    }

    public static MediaType imageMediaType() {
        return MediaType.parse("multipart/form-data");
    }

    /**
     * Queries the contacts library for contacts that have a phone number and keeps only the first
     * number of each, together with the display name and photo URI. A contact with several numbers
     * therefore appears once, under its first number. The size check skips any contact that comes
     * back with an empty number list.
     */
    public static List<LocalContact> retrieveContacts() {
        List<LocalContact> phoneNumbers = new ArrayList<>();
        List<com.github.tamir7.contacts.Contact> contacts =
                Contacts.getQuery().hasPhoneNumber().find();

        for (com.github.tamir7.contacts.Contact contact : contacts) {
            if (contact.getPhoneNumbers().size() > 0) {
                phoneNumbers.add(new LocalContact(contact.getDisplayName(),
                        contact.getPhoneNumbers().size() > 0 ? contact.getPhoneNumbers().get(0).getNumber() : ""
                        , contact.getPhotoUri()));
            }
        }
        return phoneNumbers;
    }


    /**
     * Reads up to 10 call-log rows, starting at the cursor's last row and stepping backward, so
     * the result reverses the provider's default order. The caller must already hold call-log read
     * permission; the lint warning is only suppressed, and query throws without that permission.
     * Each row's DATE text, in epoch milliseconds, is also formatted as "yyyy-MM-dd HH:mm" in the
     * default time zone.
     */
    @SuppressLint("MissingPermission")
    public static List<CallLogs> getCallLogs(Activity activity) {
        List<CallLogs> callLogs = new ArrayList<>();
        Cursor cursor = activity.getBaseContext().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToLast()) {
                for (int i = 0; i < 10; i++) {
                    String Number = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                    String Date = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
                    String Duration = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION));
                    String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(new Date(Long.valueOf(Date)));
                    String dir = null;
                    // Any TYPE code other than outgoing, incoming or missed leaves dir null.
                    int dircode = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)));

                    switch (dircode) {
                        case CallLog.Calls.OUTGOING_TYPE:
                            dir = "Outgoing Call";
                            break;

                        case CallLog.Calls.INCOMING_TYPE:
                            dir = "Incoming Call";
                            break;

                        case CallLog.Calls.MISSED_TYPE:
                            dir = "Missed Call";
                            break;
                    }

                    CallLogs callLogObj = new CallLogs();
                    callLogObj.setCallDate(Date);
                    callLogObj.setPhNumber(Number);
                    callLogObj.setCallDuration(Duration);
                    callLogObj.setCallDayTimes(dateString);
                    callLogObj.setDirection(dir);
                    // Whether a repeated row is skipped depends on how CallLogs defines equals.
                    if (!callLogs.contains(callLogObj))
                        callLogs.add(callLogObj);

                    // stop when fewer than 10 entries exist
                    if (!cursor.moveToPrevious()) break;

                }
            }
            // Also reached for an empty result, where moveToLast returns false.
            cursor.close();
        }
        return callLogs;
    }


    /**
     * Writes the JSON text to the app-private file storyRBTLocalContacts.txt. MODE_PRIVATE does
     * not append, so any previous content is replaced. A failure is logged and rethrown, so
     * callers still receive the IOException, and try-with-resources closes the writer either way.
     */
    public static void jsonToFile(String json, Context context) throws IOException {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("storyRBTLocalContacts.txt", Context.MODE_PRIVATE))) {
            outputStreamWriter.write(json);
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            throw e;
        }
    }

    /**
     * Stores the string under files/StoryRBT/storyRBTLocalContacts using Java serialization rather
     * than plain text. A reader must therefore use ObjectInputStream.readObject and cast the
     * result to String. An existing file is deleted and recreated first, so each call leaves
     * exactly one serialized object. The parent folders are created on first use.
     */
    public static void objectToFile(String contacts) throws IOException {
        String dir = App.getContext().getFilesDir() + File.separator + "/StoryRBT" + File.separator;
        String filePath = dir + "storyRBTLocalContacts";
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
            folder.setReadable(true);
        }
        File fileName = new File(filePath);
        if (!fileName.createNewFile()) {
            fileName.delete();
            fileName.createNewFile();
        }
        try (ObjectOutputStream objectOutputStream =
                new ObjectOutputStream(new FileOutputStream(fileName))) {
            objectOutputStream.writeObject(contacts);
        }
    }

    /**
     * Same tag mapping and resource update as setLocale, but without restarting any activity.
     * Views already inflated keep their old strings until they are recreated.
     */
    public static void setLocaleNoRefresh(String lang, Activity activity) {
        if (lang.equals("en-US")) lang = "en";
        else if (lang.equals("uz-Latn-UZ")) lang = "uz";
        else if (lang.equals("ru-RU")) lang = "ru";
        else if (lang.equals("bn-BD")) lang = "bn";

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(locale);
        res.updateConfiguration(conf, dm);
    }

    /**
     * Picks the supported-language key that matches the current default locale's language; for
     * example, language "uz" matches the key "uz-Latn-UZ" through contains. The equality test
     * ignores case, but the containment test does not. The result is "en-US" when no key matches,
     * including when the map is empty. When several keys match, the map's iteration order decides
     * which one wins.
     */
    public static String getTransformedLocaleString() {
        String localeString = "en-US";

        Map<String, String> map = App.getInstance().availableLanguages();

        for (String value : map.keySet()) {
            if (value.equalsIgnoreCase(Locale.getDefault().getLanguage()) || value.contains(Locale.getDefault().getLanguage())) {
                localeString = value;
                break;
            } else {
                localeString = "en-US";
            }
        }

        return localeString;
    }


    /**
     * Parses "yyyy-MM-dd" and reformats the date as "dd MMM yyyy", optionally one day later. The
     * Calendar rolls over months and years, so a 31 December input with addOneDay becomes "01 Jan"
     * of the next year. Month names use the default locale because no Locale is passed. An input
     * that cannot be parsed returns "". The parser is lenient by default, so an out-of-range field
     * such as month 13 rolls forward instead of failing.
     */
    public static String formatStringDate(String fDate, boolean addOneDay) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        Calendar c = Calendar.getInstance();
        String beginning;
        try {

            c.setTime(format.parse(fDate));
            if (addOneDay) c.add(Calendar.DATE, 1);
            Date parsedDate = c.getTime();
            SimpleDateFormat inputFormat;
            inputFormat = new SimpleDateFormat("dd MMM yyyy");
            beginning = inputFormat.format(parsedDate);
        } catch (ParseException e) {
            beginning = "";
            e.printStackTrace();
        }

        return beginning;
    }

    /**
     * On API 26+, switches the navigation-bar icons to dark when the bar color is light, and back
     * to light icons otherwise. The OR and AND-NOT keep every other system UI flag as it was.
     * Below API 26 the light-navigation flag does not exist, so nothing changes.
     */
    public static void setNavigationBarButtonsColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            View view = activity.getWindow().getDecorView();

            int flags = view.getSystemUiVisibility();

            if (isColorLight(color)) {
                view.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } else {
                view.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }
    }

    /**
     * Weights red, green and blue by perceived luminance and ignores alpha. White gives darkness 0
     * and counts as light. Pure red gives 1 - 0.299 = 0.701 and counts as dark. Pure green gives 1
     * - 0.587 = 0.413 and counts as light.
     */
    private static boolean isColorLight(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return true; // It's a light color
        } else {
            return false; // It's a dark color
        }
    }

    /**
     * Shows a full-screen, non-cancelable dialog for the first entry in Const.POWERMANAGER_INTENTS
     * that resolves to an activity on this device. Its button opens that settings screen and sets
     * "settingsClicked", after which the method returns at once on every later call. If no intent
     * resolves, the flag is set immediately. If the dialog appears but is never confirmed, the
     * flag stays false and the next call shows it again.
     */
    public static void startPowerSaverIntent(Context context) {
        preferences = new AppPreferences(context);

        //we must show dialog before going to power manger intent
        if (preferences.getBoolean("settingsClicked")) return;

        boolean doesntExist = true;

        for (final Intent intent : Const.POWERMANAGER_INTENTS) {
            if (isCallable(context, intent)) {
                protectedAppsDialog = new Dialog(context, R.style.AppTheme_LightFullScreenDialog);
                protectedAppsDialog.setContentView(R.layout.protected_apps_dialog);
                protectedAppsDialog.setCancelable(false);
                protectedAppsDialog.setCanceledOnTouchOutside(false);

                Button protectedAppsButton = protectedAppsDialog.findViewById(R.id.btn_go_to_settings);
                protectedAppsButton.setOnClickListener(view -> {
                    context.startActivity(intent);
                    preferences.putBoolean("settingsClicked", true);
                    protectedAppsDialog.dismiss();
                });

                protectedAppsDialog.show();

                doesntExist = false;

                break;
            }
        }

        if (doesntExist) {
            preferences.putBoolean("settingsClicked", true);
        }
    }

    /**
     * Creates the partial wake lock once, then acquires it only when it is not already held, so
     * repeated calls do not stack up reference counts. It is acquired with no timeout, so the CPU
     * stays awake until releaseLock runs. lockTag is reassigned on every call but is used only
     * when the lock is first created.
     */
    @SuppressLint("WakelockTimeout")
    public static void acquireLock(Context context) {
        lockTag = "StoryRBT::BackgroundService";

        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (powerManager != null) {
                // Huawei on API 23 gets a different wake lock tag
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && android.os.Build.MANUFACTURER.equals("Huawei"))
                    lockTag = "LocationManagerService";

                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag);
            }
        }

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            Log.i("MY_TAG", "wakeLock acquired!");
        }
    }

    /**
     * Releases only when the lock is held, so extra calls, or calls before acquireLock, do
     * nothing. The lock object itself is kept for reuse.
     */
    public static void releaseLock() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Schedules RestartServiceJob to run between 1 and 3 seconds from now, with no other
     * constraints. Because the job id is fixed at 0, a new call replaces any pending job with that
     * id instead of adding a second one.
     */
    public static void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, RestartServiceJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
        builder.setMinimumLatency(1 * 1000); // wait at least
        builder.setOverrideDeadline(3 * 1000); // maximum delay

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void ignoreBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                context.startActivity(intent);
            }
        }
    }


    /**
     * Keep services alive on following devices from Chinese manufacturers
     */
    public static void keepServicesInChineseDevices(Context context) {
        // Matches Build.MANUFACTURER exactly against three lowercase names and points the intent
        // at that vendor's auto-start settings activity. For any other manufacturer the intent has
        // no component or action. In every case the activity starts only when isCallable finds
        // something to resolve it, so a missing vendor screen is skipped rather than causing a
        // throw.
        Intent intent = new Intent();
        String manufacturer = android.os.Build.MANUFACTURER;
        switch (manufacturer) {
            case "xiaomi":
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                break;
            case "oppo":
                intent.setComponent(new ComponentName("com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                break;
            case "vivo":
                intent.setComponent(new ComponentName("com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                break;
        }
        if (isCallable(context, intent)) context.startActivity(intent);
    }

    /**
     * Lower-cases Build.MANUFACTURER before comparing, unlike the exact-case switch in
     * keepServicesInChineseDevices.
     */
    public static boolean isXiaomi() {
        return Build.MANUFACTURER.toLowerCase().equals("xiaomi");
    }

    /**
     * Returns true when at least one activity matches the intent under MATCH_DEFAULT_ONLY, which
     * is what an implicit startActivity would resolve. A null context or intent, or any exception
     * from the package manager, gives false.
     */
    private static boolean isCallable(Context context, Intent intent) {
        try {
            if (intent != null && context != null) {
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                return list.size() > 0;
            }
            return false;
        } catch (Exception ignored) {}

        return false;
    }

    /**
     * Checks only READ_CONTACTS. checkCallingOrSelfPermission also passes when a calling process
     * holds the permission.
     */
    public static boolean checkIfAllPermissionsAreGranted(Context context) {
        return (context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm" timestamp, read in the default time zone, into a relative English
     * phrase. It returns null for a time in the future or at or before the epoch, and returns the
     * input unchanged if it cannot be parsed. The bands run from "just now" through minutes,
     * hours, "yesterday", days, weeks, months and years, and counts are truncated.
     */
    public static String getTimeAgo(String date) {
        try {
            DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH);
            Date parseDate = dateFormat1.parse(date);
            dateFormat2.setTimeZone(TimeZone.getDefault());
            // The parsed instant is formatted with a 12-hour AM/PM pattern and parsed back. With
            // both formats in the default zone, this gives the same instant at minute precision.
            String dateString2 = dateFormat2.format(parseDate);
            Date finalDate = dateFormat2.parse(dateString2);
            long time = finalDate.getTime();
            // Values below 10^12 are treated as seconds and scaled to milliseconds. Timestamps
            // from recent decades are already above that threshold.
            if (time < 1000000000000L) time *= 1000;

            long now = System.currentTimeMillis();
            if (time > now || time <= 0) return null;

            // Worked numbers: 330,000 ms ago is past 2 minutes and under 50, so 330000 / 60000 = 5
            // gives "5 minutes ago". 30 hours ago (108,000,000 ms) is past 24 but under 48 hours,
            // giving "yesterday". 10 days ago falls between one and two weeks, giving "a week
            // ago".
            if (now - time < MINUTE_MILLIS) return "just now";
            if (now - time < 2 * MINUTE_MILLIS) return "a minute ago";
            if (now - time < 50 * MINUTE_MILLIS)
                return (int) ((now - time) / MINUTE_MILLIS) + " minutes ago";
            if (now - time < 90 * MINUTE_MILLIS) return "an hour ago";
            if (now - time < 24 * HOUR_MILLIS)
                return (int) ((now - time) / HOUR_MILLIS) + " hours ago";
            if (now - time < 48 * HOUR_MILLIS) return "yesterday";
            if (now - time < WEEK_MILLIS)
                return (int) ((now - time) / DAY_MILLIS) + " days ago";
            if (now - time < 2 * WEEK_MILLIS) return "a week ago";
            // These literal limits bound the weeks and months bands, while MONTH_MILLIS and
            // YEAR_MILLIS do the dividing. For example, 100 days ago passes both the weeks limit
            // and 2 * MONTH_MILLIS, and 100 / 30 truncates to "3 months ago".
            if (now - time < 2.6297352E9)
                return (int) ((now - time) / WEEK_MILLIS) + " weeks ago";
            if (now - time < 2 * MONTH_MILLIS) return "a month ago";
            if (now - time < 3.157056E10)
                return (int) ((now - time) / MONTH_MILLIS) + " months ago";
            if (now - time < 2 * YEAR_MILLIS) return "a year ago";

            return (int) ((now - time) / YEAR_MILLIS) + " years ago";
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Builds "<app_version label> <versionName> - Live" from the string resource and the installed
     * package's versionName. It returns "" if the package lookup fails, and a null versionName
     * prints as "null".
     */
    public static String getAppVersionName(Context context) {
        String formatedString;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            formatedString = String.format("%s %s - Live", context.getString(R.string.app_version), version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            formatedString = "";
        }

        return formatedString;
    }

    /**
     * The tint is set on the wrapper returned by DrawableCompat.wrap, so callers must use the
     * returned drawable rather than the one passed in.
     */
    public static Drawable changeDrawableColor(Drawable drawable, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrappedDrawable, color);
        return wrappedDrawable;
    }

    /**
     * Flips the activated state, which drives any state-list drawables and colors keyed on
     * state_activated.
     */
    public static void toggleViewActivation(View view) {
        view.setActivated(!view.isActivated());
    }

    /**
     * Does nothing when the vibrator service is unavailable. On API 26+ it plays a one-shot effect
     * at the device's default amplitude. duration is in milliseconds, for example
     * SHORT_VIBRATE_LENGTH.
     */
    public static void vibrate(Context context, long duration) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //deprecated in API 26
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(duration);
        }
    }

    /**
     * Maps the twelve dial-pad key codes (0–9, star and pound) to their DTMF tones; any other key
     * becomes -1, which playTone ignores. The map is rebuilt on every call.
     */
    public static void playToneByKey(int key, Activity activity) {
        HashMap<Integer, Integer> keyMap = new HashMap<>();

        keyMap.put(KeyEvent.KEYCODE_1, ToneGenerator.TONE_DTMF_1);
        keyMap.put(KeyEvent.KEYCODE_2, ToneGenerator.TONE_DTMF_2);
        keyMap.put(KeyEvent.KEYCODE_3, ToneGenerator.TONE_DTMF_3);
        keyMap.put(KeyEvent.KEYCODE_4, ToneGenerator.TONE_DTMF_4);
        keyMap.put(KeyEvent.KEYCODE_5, ToneGenerator.TONE_DTMF_5);
        keyMap.put(KeyEvent.KEYCODE_6, ToneGenerator.TONE_DTMF_6);
        keyMap.put(KeyEvent.KEYCODE_7, ToneGenerator.TONE_DTMF_7);
        keyMap.put(KeyEvent.KEYCODE_8, ToneGenerator.TONE_DTMF_8);
        keyMap.put(KeyEvent.KEYCODE_9, ToneGenerator.TONE_DTMF_9);
        keyMap.put(KeyEvent.KEYCODE_STAR, ToneGenerator.TONE_DTMF_S);
        keyMap.put(KeyEvent.KEYCODE_0, ToneGenerator.TONE_DTMF_0);
        keyMap.put(KeyEvent.KEYCODE_POUND, ToneGenerator.TONE_DTMF_P);

        int code = keyMap.getOrDefault(key, -1);

        playTone(code, activity);
    }

    /**
     * Skips without error when the ringer is silent or on vibrate, or when no ToneGenerator exists
     * yet, so toggleToneGenerator(true) must run first for any sound. Holding mToneGeneratorLock
     * stops a concurrent toggle from releasing the generator between the null check and startTone.
     */
    private static void playTone(int tone, Activity activity) {
        if (tone == -1) return;

        // if the phone is silent or on vibrate, just return.
        if (isPhoneSilent(activity)) return;

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null)
                return;

            // Start the new tone (will stop any playing tone provided)
            mToneGenerator.startTone(tone, TONE_LENGTH_MS);
        }
    }

    /**
     * Vibrate mode counts as silent here, so key tones play only in normal ringer mode.
     */
    public static boolean isPhoneSilent(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        return ringerMode == AudioManager.RINGER_MODE_SILENT
                || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * Keeps digits, '#' and '*', and drops everything else, including '+': "+1 (555) 12-34#"
     * becomes "15551234#". A null input throws.
     */
    public static String getOnlyNumbers(String s) {
        return s.replaceAll("[^0-9#*]", "");
    }

    /**
     * Returns 1 for Wi-Fi, 0 for mobile, and 2 for anything else, including no active network.
     * Unlike isNetworkAvailable, it reads NetworkInfo on every API level.
     */
    public static int getConnectivityStatus(Context context) {
        int conn = 2;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                conn = 1;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                conn = 0;
            }
        }
        return conn;
    }

    /**
     * If creation fails, the constructor's RuntimeException is swallowed and the field stays null,
     * so playTone does nothing instead of crashing. Turning off releases the generator's audio
     * resources and nulls the field, so a later turn-on builds a fresh one. Repeated calls in
     * either direction change nothing after the first.
     */
    public void toggleToneGenerator(boolean turnOn) {
        synchronized (mToneGeneratorLock) {
            if (turnOn) {
                if (mToneGenerator == null) {
                    try {
                        mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
                    } catch (RuntimeException e) {
                        mToneGenerator = null;
                    }
                }
            } else {
                if (mToneGenerator != null) {
                    mToneGenerator.release();
                    mToneGenerator = null;
                }
            }
        }
    }

    /**
     * Fetches the analytics instance on every call and stores it in the static field before
     * logging the event.
     */
    public static void logToFirebaseAnalytics(String eventName, Bundle data, Context activity) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.logEvent(eventName, data);
    }

    /**
     * Creates a new AppEventsLogger on every call, replacing the one in the static field.
     */
    public static void logToFacebookAnalytics(String eventName, Bundle data, Context activity) {
        logger = AppEventsLogger.newLogger(activity);
        logger.logEvent(eventName, data);
    }

    /**
     * Looks up phoneNumber through PhoneLookup, which matches by phone-number rules rather than
     * exact text, and returns the first row's display name. The number is URI-encoded so
     * characters such as '#' or '+' do not break the path. The result is "" when READ_CONTACTS is
     * not granted, nothing matches, or the query returns no cursor.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        String name = "";

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            String[] projection = new String[]{
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts._ID
            };

            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = cr.query(uri, projection, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }

                cursor.close();
            }
        }

        return name;
    }

}

/*
 * Shared helpers for the story tests. Creating a kit signs ANN, BOB and CARL in with the backend,
 * grants the storage and contact permissions and installs an empty PhoneBook. Its methods build
 * activities, click views and idle the main looper, read and confirm the latest SweetAlert dialog,
 * and call the backend's HTTP API as a given subscriber. Started screens are handed over through
 * Robolectric's list of started intents. next() takes one of them and clears the rest, so each
 * step that starts a screen is followed by a next() before the following step.
 */
package com.pridalio.storyrbt.stories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.OtherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What the story tests share: a signed-in Ann with Bob and Carl as subscribers, the phone book, screens, dialogs, calls. */
final class StoryKit {

    /**
     * Phone numbers of the three subscribers, passed to the backend for sign-in and as createStory
     * assignees.
     */
    static final String ANN = "998901112233", BOB = "998907654321", CARL = "998905550000";
    /**
     * Field initializers run in declaration order, so the backend exists before the sign-ins below
     * use it.
     */
    final BackendStandIn backend = TestSupport.backend();
    /**
     * Index 1 of signIn's result is the token call() later sends as this subscriber's Bearer
     * credential.
     */
    final String bobToken = backend.signIn(BOB, "Bob", "Stone")[1];
    final String carlToken = backend.signIn(CARL, "Carl", "Hill")[1];
    /**
     * ANN is signed in last and through TestSupport rather than the backend directly; her token is
     * read from the returned object's "token" field.
     */
    final String annToken = TestSupport.signIn(backend, ANN, "Ann", "Lee").getString("token");
    final Application app = RuntimeEnvironment.getApplication();

    StoryKit() {
        // Robolectric's granted permissions make the app's permission checks pass, so no request
        // dialog interrupts a test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS);
        // entries is static: without this it would hold the previous test's rows, or be null on
        // first use, where query() would throw.
        PhoneBook.entries = new String[0][];
        // Registers PhoneBook under the contacts authority, so ContactsContract queries through
        // the content resolver reach it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    MainActivity main() {
        // setup() takes the activity through create, start and resume; the idle then runs what
        // those steps posted to the main looper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A video file in the app's cache holding the stand-in's 8 s library MP4. */
    File clip(String name) throws Exception {
        // The name is used as given, and an existing file of that name is overwritten.
        File clip = new File(app.getCacheDir(), name);
        // The file URL comes from swapping the API path in the base URL, so a base ending in
        // "api/v1/" becomes "files/catalogue/101.mp4" on the same host.
        try (InputStream in = new URL(backend.baseUrl().replace("api/v1/", "files/catalogue/101.mp4")).openStream()) {
            Files.write(clip.toPath(), in.readAllBytes());
        }
        return clip;
    }

    /** Taps "add story" and then the sheet's row (gallery or camera). */
    static void addStory(MainActivity main, int row) {
        main.findViewById(R.id.fab_add_story).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // row is a view id looked up in every attached dialog fragment; one without that view
        // gives null and the click throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment) ((DialogFragment) f).getDialog().findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last activity started, which must be an OtherActivity, created as the system would. */
    OtherActivity next() {
        // Null when nothing has been started, in which case the next line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(OtherActivity.class.getName(), intent.getComponent().getClassName());
        // The remaining started intents are dropped, so a later next() or peek sees only screens
        // started after this point.
        shadowOf(app).clearNextStartedActivities();
        // Building from the intent passes its extras to the new activity as a real start would.
        return Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
    }

    /** Waits for the compressed clips to reach category selection, picks the first category, gives the title. */
    OtherActivity toSetVideoRbt() {
        // peek leaves the intent queued, so the wait does not consume the screen it waits for;
        // compression runs in the background, hence the polling.
        TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        OtherActivity categories = next();
        RecyclerView rv = categories.findViewById(R.id.rv_categories);
        TestSupport.idleUntil(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        return titled(next(), "Sunrise");
    }

    static OtherActivity titled(OtherActivity selected, String title) {
        ((TextView) selected.findViewById(R.id.et_story_title)).setText(title);
        // Proceed is tapped after the title is written, and the idle lets the screen's reaction
        // run before return.
        selected.findViewById(R.id.tv_proceed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return selected;
    }

    static void click(View root, int id) {
        // The search covers only views under root, so callers pass the decor view to reach the
        // whole window.
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        // The most recently created dialog, which may already be dismissed, or null if none has
        // been shown.
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString();
    }

    static void confirm() {
        // Unlike click(), this does not idle the looper, so work the button posts runs only when a
        // caller idles or polls.
        dialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    /** Waits for the success dialog that the given text heads. */
    static void awaitDialog(String text) {
        // The condition is re-read on each poll, and contains() also matches a longer title that
        // embeds the text, such as one quoting the story title.
        TestSupport.idleUntil(() -> dialog() != null && dialog().isShowing() && title(dialog()).contains(text));
    }

    /** A call on the stand-in as the given subscriber; returns the reply's text. */
    String call(String method, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        // A null json sends no body, as for the GET calls.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Replies of 400 or above are read from the error stream, so refusals return their JSON
        // text instead of throwing an IOException.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The phone's contacts: {name, number} rows served for ContactsContract, as the tamir7 stand-in reads them. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Rows of {name, number}, shared by every PhoneBook instance.
         */
        static String[][] entries;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone-number queries are told apart from contact queries by URI prefix; both get one
            // row per entry.
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < entries.length; i++)
                cursor.addRow(phones ? new Object[]{i, entries[i][1]} : new Object[]{i, entries[i][0], null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert gives null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

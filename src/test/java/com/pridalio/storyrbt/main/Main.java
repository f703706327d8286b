package com.pridalio.storyrbt.main;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.ui.activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** Shared steps of the main-screen tests: the app's start for a signed-in user, and finding what it shows. */
final class Main {

    /**
     * BOB has the same number as Telecom.CALLEE.
     */
    static final String ME = "998901112233", BOB = "998907778899";

    private Main() {
    }

    /** A fresh stand-in with a verified subscriber (Ann Lee) signed in. */
    static BackendStandIn signedIn() {
        BackendStandIn backend = TestSupport.backend();
        // Only Ann is signed in here, unlike Telecom.signedIn, which also signs in the callee.
        TestSupport.signIn(backend, ME, "Ann", "Lee");
        return backend;
    }

    /** The app's start: SplashActivity routes the verified user to MainActivity, which is then launched. */
    static ActivityController<MainActivity> start() {
        // SplashActivity only starts MainActivity; MainActivity is then built from that intent so
        // it gets the same extras.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Intents without a component are passed over rather than dereferenced.
        Intent main = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName()));
        assertNotNull(main);
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** The first started activity the predicate accepts (earlier ones are passed over), or null. */
    static Intent started(Predicate<Intent> p) {
        Intent i;
        // Every intent read, matching or not, is taken off the queue; later calls never see those
        // passed over.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (p.test(i))
                return i;
        return null;
    }

    static Intent startedScreen(Class<?> activity) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
    }

    /** Opens OtherActivity with the given intent as the app does and returns the fragment it shows. */
    static Fragment other(Intent intent) {
        assertNotNull(intent);
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
        return other.getSupportFragmentManager().findFragmentById(R.id.lyt_other_frame);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return (T) f;
        return null;
    }

    /** The list of a fragment once it shows the given number of rows. */
    static RecyclerView rows(Fragment f, int id, int count) {
        return rows((RecyclerView) f.requireView().findViewById(id), count);
    }

    /** The list once it has the given number of rows, laid out so that its rows can be clicked. */
    static RecyclerView rows(RecyclerView rv, int count) {
        TestSupport.idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        // An exact 1080 × 5000 px size lays out the rows for findViewHolderForAdapterPosition; a
        // row below 5000 px has no holder, and row() then throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        return rv;
    }

    static View row(RecyclerView rv, int position) {
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The showing dialog that holds a view with this id, or null. */
    static Dialog dialogWith(int id) {
        // Shown dialogs stay listed after they are dismissed, hence the isShowing check.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(id) != null)
                return d;
        return null;
    }

    /** Opens a story's menu (the three dots of the row) and clicks its entry at the given index; returns the entry's title. */
    static String storyMenu(View row, int index) {
        row.findViewById(R.id.iv_options_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is the latest popup window; its content is a ListView whose items are the
        // menu's MenuItems.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String title = String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(index)).getTitle());
        // The entry is clicked by position; no row view is needed.
        list.performItemClick(null, index, 0);
        // Idles so that the entry's action runs before the title is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    /** The signed-in subscriber copies a story through the app's own call (as the call screen's copy button does). */
    static void copy(String storyId) throws Exception {
        // Sends {"storyID":"<id>"} with the client's signed-in session, synchronously; the
        // response is not checked.
        ApiClient.getClient().create(SOService.class).copyStoryRequest(RequestBody.create(MediaType.parse("application/json"),
                "{\"storyID\":\"" + storyId + "\"}")).execute();
    }
}

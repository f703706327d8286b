/*
 * Robolectric tests for MainActivity's lists (my stories, copied stories and categories), plus
 * search, video playback and the per-story menu. Each test seeds the backend with stories, starts
 * the activity, then reads the RecyclerView rows of the fragment under test once the expected
 * count has loaded. Menu actions go through SweetAlert confirm dialogs: a button is clicked, then
 * the dialog's type or title is polled until the backend round trip finishes. The server-error
 * test changes ApiClient's static retrofit field and the base URL system property, and resets them
 * in a finally block so the tests after it reach the backend.
 */
package com.pridalio.storyrbt.main;

import static com.pridalio.storyrbt.main.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.pojo.Category;
import com.pridalio.storyrbt.pojo.Story;
import com.pridalio.storyrbt.ui.activities.ExoPlayerActivity;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.ui.fragments.mainfragments.CategoriesFragment;
import com.pridalio.storyrbt.ui.fragments.mainfragments.CopiedStoriesFragment;
import com.pridalio.storyrbt.ui.fragments.mainfragments.MyStoriesFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.DeleteReassignStoryFragment;
import com.pridalio.storyrbt.ui.fragments.otherfragments.SpecificCategoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

/** The lists of the main screen (my stories, copied stories, categories), search, playing a video and a story's menu. */
@RunWith(RobolectricTestRunner.class)
public class StoryListsTest {

    @Test
    public void myStoriesListedWithDefaultMark() {
        // true makes the story the default, and with a null assignee list the row must still show
        // the default label; the trailing number names the story's video, and 101 later shows up
        // in the playback link.
        signedIn().createStory(ME, "Morning", true, null, 101, 102);
        MainActivity main = start().get();
        View row = row(rows(fragment(main, MyStoriesFragment.class), R.id.rv_stories, 1), 0);
        assertEquals("Morning", text(row, R.id.tv_text));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_default_rbt).getVisibility());
    }

    @Test
    public void copiedStoriesListedWithOwner() throws Exception {
        BackendStandIn backend = signedIn();
        TestSupport.signIn(backend, BOB, "Bob", "Ray");
        // Bob's story id is kept so that copy() can copy it as ME once Ann is signed back in.
        String bobs = backend.createStory(BOB, "Party", true, null, 201);
        TestSupport.signIn(backend, ME, "Ann", "Lee");
        copy(bobs);
        MainActivity main = start().get();
        // Copied stories live on the second tab of the library page, so both the library tab and
        // tab 1 are selected before rows are read.
        main.findViewById(R.id.libraryTab).performClick();
        ((TabLayout) main.findViewById(R.id.tl_library)).getTabAt(1).select();
        View row = row(rows(fragment(main, CopiedStoriesFragment.class), R.id.rv_copied_stories, 1), 0);
        assertEquals("Party", text(row, R.id.tv_text));
        // The copied row shows the original owner's full name, not the viewer's.
        assertEquals("Bob Ray", text(row, R.id.tv_name));
    }

    @Test
    public void categoriesListedAndOpened() {
        signedIn();
        MainActivity main = start().get();
        main.findViewById(R.id.libraryTab).performClick();
        // The library tab click moves the home pager to page 1, where CategoriesFragment lists
        // three categories.
        assertEquals(1, main.vpHome.getCurrentItem());
        RecyclerView rv = rows(fragment(main, CategoriesFragment.class), R.id.rv_categories, 3);
        assertEquals("Greetings", text(row(rv, 0), R.id.tv_category_name));
        row(rv, 0).findViewById(R.id.constraintLayout).performClick();
        Fragment shown = other(startedScreen(OtherActivity.class));
        assertTrue(shown instanceof SpecificCategoryFragment);
        // The argument key is read exactly as written, apostrophe included; any other spelling
        // makes getSerializable return null.
        assertEquals("Greetings", ((Category) shown.requireArguments().getSerializable("category'")).getCategoryName());
    }

    @Test
    public void shimmerWhileLoading() {
        BackendStandIn backend = signedIn();
        MyStoriesFragment stories;
        synchronized (backend) { // the stand-in answers nothing while the test holds it
            stories = fragment(start().get(), MyStoriesFragment.class);
            assertEquals(View.VISIBLE, stories.requireView().findViewById(R.id.shimmer_my_stories).getVisibility());
            assertEquals(View.GONE, stories.requireView().findViewById(R.id.rv_stories).getVisibility());
        }
        // Leaving the synchronized block lets the response through; waiting for zero rows means
        // the load finished, after which the shimmer must be gone.
        rows(stories, R.id.rv_stories, 0);
        assertEquals(View.GONE, stories.requireView().findViewById(R.id.shimmer_my_stories).getVisibility());
    }

    @Test
    public void serverErrorDialogWhenTheBackendCannotBeReached() throws Exception {
        signedIn();
        // The static retrofit field is nulled so that the activity's requests are built again and
        // use the unreachable address set below.
        Field retrofit = ApiClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, null);
        // Port 1 on loopback refuses the connection, which should end in an error-type SweetAlert
        // titled with server_error.
        System.setProperty(BackendStandIn.BASE_URL_PROPERTY, "http://127.0.0.1:1/api/v1/");
        try {
            MainActivity main = start().get();
            TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                    && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.ERROR_TYPE);
            assertEquals(main.getString(R.string.server_error), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        } finally {
            retrofit.set(null, null);
            TestSupport.backend();
        }
    }

    @Test
    public void searchFiltersEveryList() {
        BackendStandIn backend = signedIn();
        backend.createStory(ME, "Morning", true, null, 101);
        backend.createStory(ME, "Holiday wishes", false, Collections.emptyList(), 301);
        MainActivity main = start().get();
        // Both lists must finish loading before typing, so the filtered counts can be compared
        // with the known totals of two stories and three categories.
        RecyclerView mine = rows(fragment(main, MyStoriesFragment.class), R.id.rv_stories, 2);
        RecyclerView categories = rows(fragment(main, CategoriesFragment.class), R.id.rv_categories, 3);
        EditText search = main.findViewById(R.id.et_search);
        // One search box filters my stories and categories together and ignores case: "holi"
        // matches the story "Holiday wishes" and the category "Holidays".
        search.setText("holi");
        TestSupport.idleUntil(() -> mine.getAdapter().getItemCount() == 1 && categories.getAdapter().getItemCount() == 1);
        assertEquals("Holiday wishes", text(row(rows(fragment(main, MyStoriesFragment.class), R.id.rv_stories, 1), 0), R.id.tv_text));
        assertEquals("Holidays", text(row(rows(fragment(main, CategoriesFragment.class), R.id.rv_categories, 1), 0), R.id.tv_category_name));
        // Clearing the text brings back the full lists.
        search.setText("");
        TestSupport.idleUntil(() -> mine.getAdapter().getItemCount() == 2 && categories.getAdapter().getItemCount() == 3);
    }

    @Test
    public void searchFindsAStoryAddedSinceTheFirstLoad() {
        BackendStandIn backend = signedIn();
        ActivityController<MainActivity> controller = start();
        MyStoriesFragment stories = fragment(controller.get(), MyStoriesFragment.class);
        // The first load returns no stories; the story created afterwards is only fetched on
        // resume.
        rows(stories, R.id.rv_stories, 0);
        backend.createStory(ME, "Morning", true, null, 101);
        controller.pause().resume();
        rows(stories, R.id.rv_stories, 1);
        EditText search = controller.get().findViewById(R.id.et_search);
        // Search must use the list as refreshed on resume: "evening" matches nothing and "morn"
        // finds the newly added story.
        search.setText("evening");
        rows(stories, R.id.rv_stories, 0);
        search.setText("morn");
        assertEquals("Morning", text(row(rows(stories, R.id.rv_stories, 1), 0), R.id.tv_text));
    }

    @Test
    public void playVideoGivesThePlayerTheItem() {
        signedIn().createStory(ME, "Morning", true, null, 101);
        MainActivity main = start().get();
        View row = row(rows(fragment(main, MyStoriesFragment.class), R.id.rv_stories, 1), 0);
        ViewGroup pager = row.findViewById(R.id.vp_story_videos);
        // Each row holds a pager of its videos; the play button on the first page starts
        // ExoPlayerActivity.
        pager.getChildAt(0).findViewById(R.id.iv_play_story).performClick();
        Intent play = startedScreen(ExoPlayerActivity.class);
        // The videoPath extra is the backend file URL for video 101, and a player built from that
        // same intent must load exactly that URI as its current media item.
        String link = play.getStringExtra("videoPath");
        assertTrue(link.endsWith("/files/catalogue/101.mp4"));
        ExoPlayerActivity player = Robolectric.buildActivity(ExoPlayerActivity.class, play).setup().get();
        PlayerView view = player.findViewById(R.id.player_view);
        assertEquals(link, view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
    }

    @Test
    public void setDefaultFromTheMenuAfterConfirming() {
        BackendStandIn backend = signedIn();
        backend.createStory(ME, "Morning", true, null, 101);
        backend.createStory(ME, "Evening", false, Collections.emptyList(), 102);
        MainActivity main = start().get();
        MyStoriesFragment stories = fragment(main, MyStoriesFragment.class);
        RecyclerView rv = rows(stories, R.id.rv_stories, 2);
        // Evening is expected at row 0, ahead of the default Morning, so the menu acts on the
        // non-default story.
        assertEquals("Evening", text(row(rv, 0), R.id.tv_text));
        // storyMenu opens the row's menu, picks entry 2 and returns its title; for a story that is
        // not the default it reads Set as default.
        assertEquals("Set as default", storyMenu(row(rv, 0), 2));
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.set_default_prompt), confirm.getContentText());
        // Confirming sends the request; the dialog then turns into a success type whose title
        // quotes the story name.
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        TestSupport.idleUntil(() -> ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        assertEquals("\"Evening\" is now your default story.", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        // After success the reloaded list keeps Evening first and marked default, while Morning at
        // row 1 loses its mark, so only one row is marked default.
        TestSupport.idleUntil(() -> row(rows(stories, R.id.rv_stories, 2), 0).findViewById(R.id.tv_default_rbt).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.tv_default_rbt).getVisibility());
    }

    @Test
    public void defaultStoryMenuOffersRemoveAndNoKeepsIt() {
        signedIn().createStory(ME, "Morning", true, null, 101);
        MainActivity main = start().get();
        MyStoriesFragment stories = fragment(main, MyStoriesFragment.class);
        RecyclerView rv = rows(stories, R.id.rv_stories, 1);
        // For the default story the same entry 2 reads Remove default instead.
        assertEquals("Remove default", storyMenu(row(rv, 0), 2));
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.remove_default_prompt), confirm.getContentText());
        // Cancel only dismisses; the menu is then opened again and confirmed so that the default
        // is actually removed.
        confirm.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        assertFalse(confirm.isShowing());
        storyMenu(row(rv, 0), 2);
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        TestSupport.idleUntil(() -> "\"Morning\" is no longer your default story.".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        // After removal the row loses its default label.
        TestSupport.idleUntil(() -> row(rows(stories, R.id.rv_stories, 1), 0).findViewById(R.id.tv_default_rbt).getVisibility() == View.GONE);
    }

    @Test
    public void deleteAndReassignOpenTheStoryScreen() {
        String id = signedIn().createStory(ME, "Morning", true, null, 101);
        MainActivity main = start().get();
        RecyclerView rv = rows(fragment(main, MyStoriesFragment.class), R.id.rv_stories, 1);
        // Menu entries 0 and 1 both open DeleteReassignStoryFragment with the story as an
        // argument; the delete flag is true for entry 0 and false for entry 1.
        for (int entry = 0; entry < 2; entry++) {
            storyMenu(row(rv, 0), entry);
            Fragment shown = other(startedScreen(OtherActivity.class));
            assertTrue(shown instanceof DeleteReassignStoryFragment);
            assertEquals(id, ((Story) shown.requireArguments().getSerializable("story")).getId());
            assertEquals(entry == 0, shown.requireArguments().getBoolean("delete"));
        }
    }

    @Test
    public void categoriesFetchedWhenTheLibraryIsRestored() {
        signedIn();
        ActivityController<MainActivity> controller = start();
        controller.get().findViewById(R.id.libraryTab).performClick();
        rows(fragment(controller.get(), CategoriesFragment.class), R.id.rv_categories, 3);
        // Saving state, destroying and rebuilding with setup(state) recreates the activity; the
        // restored categories fragment must load its three categories again.
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, controller.getIntent()).setup(state).get();
        rows(fragment(main, CategoriesFragment.class), R.id.rv_categories, 3);
    }

    @Test
    public void setDefaultWithoutNetworkLeavesNoProgress() {
        signedIn().createStory(ME, "Morning", true, null, 101);
        MainActivity main = start().get();
        storyMenu(row(rows(fragment(main, MyStoriesFragment.class), R.id.rv_stories, 1), 0), 2);
        // Removing the active network while the confirm dialog is open means the confirm click
        // finds no connection; no progress-type SweetAlert may then be left showing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing() && d instanceof SweetAlertDialog && ((SweetAlertDialog) d).getAlertType() == SweetAlertDialog.PROGRESS_TYPE);
    }
}

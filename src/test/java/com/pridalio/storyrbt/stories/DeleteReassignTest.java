/*
 * Robolectric tests of the delete and reassign actions in the options menu of the main screen's
 * story list. Stories are seeded straight into the backend with createStory, and the main screen
 * lists them. fromMenu opens the first row's menu, picks an item by title and returns the screen
 * that item starts. A button there runs the action and a SweetAlert dialog reports it; the backend
 * is then queried as each subscriber to check who still sees what.
 */
package com.pridalio.storyrbt.stories;

import static com.pridalio.storyrbt.stories.StoryKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.OtherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeleteReassignTest {

    private final StoryKit kit = new StoryKit();

    /** Opens the newest story's menu in my stories and picks the item with the given title. */
    private OtherActivity fromMenu(MainActivity main, RecyclerView stories, int item) {
        // Only the first row's menu is ever opened, so the story a test acts on must be its
        // newest.
        click(stories.getChildAt(0), R.id.iv_options_menu);
        // The options menu shows as a popup window whose content is a ListView of MenuItem
        // entries; Robolectric keeps the most recent popup.
        ListView menu = (ListView) shadowOf(kit.app).getLatestPopupWindow().getContentView();
        // Items are matched by displayed title against the resource string, and the loop does not
        // stop at a match; if no title matches, nothing starts and next() throws.
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().equals(main.getString(item)))
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        return kit.next();
    }

    @Test
    public void deletedStoryLeavesMyStoriesButNotBobsCopy() throws Exception {
        // Keep is seeded first as the default story so that, once Trip is gone, exactly one row
        // should remain.
        kit.backend.createStory(ANN, "Keep", true, null, 101);
        // Trip, created second and so the newest, is the row fromMenu acts on; it is assigned to
        // BOB only.
        String trip = kit.backend.createStory(ANN, "Trip", false, Arrays.asList(BOB), 201);
        // BOB copies Trip before it is deleted, so the test can show that the copy outlives its
        // source.
        kit.call("POST", "story/copyStory", kit.bobToken, "{\"storyID\":\"" + trip + "\"}");
        // The controller is kept, unlike with kit.main(), so the same main screen can be paused
        // and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView stories = controller.get().findViewById(R.id.rv_stories);
        TestSupport.idleUntil(() -> stories.getChildCount() == 2);
        OtherActivity delete = fromMenu(controller.get(), stories, R.string.text_delete_story);

        click(delete.getWindow().getDecorView(), R.id.btn_delete_story);
        awaitDialog(delete.getString(R.string.story_deleted));
        confirm();
        assertTrue(delete.isFinishing());
        // The test relies on this pause and resume to make the list show the deletion, then waits
        // for one row.
        controller.pause().resume();
        TestSupport.idleUntil(() -> stories.getChildCount() == 1);
        assertFalse(kit.call("GET", "story/myStories", kit.annToken, null).contains("Trip"));
        // BOB's copy still lists under his copied stories, while the next check shows Trip no
        // longer reaches him as an assigned story.
        assertTrue(kit.call("GET", "story/copiedStories", kit.bobToken, null).contains("\"title\":\"Trip\""));
        assertFalse(kit.call("GET", "story/storiesAssignedToMe", kit.bobToken, null).contains("Trip"));
    }

    @Test
    public void reassignedStoryReachesOnlyTheCallerLeftTicked() throws Exception {
        // One story assigned to both BOB and CARL, so the reassign screen starts with two ticked
        // assignees.
        kit.backend.createStory(ANN, "Trip", false, Arrays.asList(BOB, CARL), 201);
        MainActivity main = kit.main();
        RecyclerView stories = main.findViewById(R.id.rv_stories);
        TestSupport.idleUntil(() -> stories.getChildCount() == 1);
        OtherActivity reassign = fromMenu(main, stories, R.string.text_reassign_story);
        RecyclerView assignees = reassign.findViewById(R.id.rv_assignees);
        // The adapter count covers rows not yet laid out, unlike the child count.
        assertEquals(2, assignees.getAdapter().getItemCount());
        assignees.getChildAt(0).performClick(); // Bob off, Carl stays
        // The icon is compared by the drawable resource it was created from, showing the untick
        // was drawn and not only stored.
        assertEquals(R.drawable.ic_uncheck_icon, shadowOf(((ImageView) assignees.getChildAt(0).findViewById(R.id.iv_check)).getDrawable()).getCreatedFromResId());

        // The reassign screen uses the btn_delete_story id for its own action button.
        click(reassign.getWindow().getDecorView(), R.id.btn_delete_story);
        awaitDialog(reassign.getString(R.string.story_reassigned));
        confirm();
        assertTrue(reassign.isFinishing());
        assertTrue(kit.call("GET", "story/storiesAssignedToMe", kit.carlToken, null).contains("\"storyTitle\":\"Trip\""));
        // BOB's reply must be exactly an empty list: reassignment dropped him entirely.
        assertEquals("{\"statusCode\":200,\"data\":{\"assigned\":[]}}", kit.call("GET", "story/storiesAssignedToMe", kit.bobToken, null));
    }
}

/*
 * Robolectric tests of building a story from library clips. greetings() opens the library tab of
 * the main screen, enters the first category and turns selection on, and tap() ticks rows. A
 * second tap on the same select control moves on to the title screen and then to the choice
 * between everyone and a specific caller. The tests read the outcome from the backend, calling its
 * story endpoints with each subscriber's token. The selection count is a static field on the
 * category fragment, so each test resets it afterwards.
 */
package com.pridalio.storyrbt.stories;

import static com.pridalio.storyrbt.stories.StoryKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.pojo.Contact;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.SpecificCategoryFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CategoryStoryTest {

    /**
     * JUnit builds a fresh instance for each test method, so the kit's constructor, with its
     * sign-ins and empty phone book, runs before every test.
     */
    private final StoryKit kit = new StoryKit();

    /**
     * Runs after failed tests too, so a count of ticked clips cannot carry into the next test in
     * the same JVM.
     */
    @After
    public void clearSelection() {
        SpecificCategoryFragment.selectedCount = 0; // static; the screen clears it only when destroyed
    }

    /** Opens the library's first category (Greetings: 101 8 s, 102 12.5 s, 103 45 s) from the main screen, selection on. */
    private OtherActivity greetings() {
        MainActivity main = kit.main();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.libraryTab);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = main.findViewById(R.id.rv_categories);
        // The category rows arrive asynchronously, so the test polls until all three are bound.
        TestSupport.idleUntil(() -> rv.getChildCount() == 3);
        rv.getChildAt(0).findViewById(R.id.constraintLayout).performClick();
        // next() fails unless this click started an OtherActivity, and returns that screen already
        // created and resumed.
        OtherActivity category = kit.next();
        // tv_select does double duty: this first tap turns selection on, and the tests tap it
        // again after ticking rows to proceed.
        click(category.getWindow().getDecorView(), R.id.tv_select);
        return category;
    }

    /**
     * Rows are indexes among the list's attached child views, so a row not yet laid out gives a
     * null child and the click throws; idling after each tap lets the selection state settle
     * before the next one.
     */
    private static void tap(OtherActivity category, int... rows) {
        RecyclerView rv = category.findViewById(R.id.rv_category_details);
        for (int row : rows) {
            rv.getChildAt(row).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void categoryClipsBecomeStoryForEveryone() throws Exception {
        OtherActivity category = greetings();
        // Rows 0 and 1 are the 8 s and 12.5 s clips, 20.5 s together, under the limit the next
        // test runs into.
        tap(category, 0, 1);
        // Two ticked clips out of the category's three give "2/3" followed by the localized
        // "selected" text.
        assertEquals("2/3 " + category.getString(R.string.selected), ((TextView) category.findViewById(R.id.tv_count_update)).getText().toString());
        click(category.getWindow().getDecorView(), R.id.tv_select);
        OtherActivity story = titled(kit.next(), "Hello");
        // Default mode sends the story to every caller rather than chosen ones, hence isDefault
        // true below.
        click(story.getWindow().getDecorView(), R.id.btn_default_mode);
        confirm();
        // The request has finished only once the success dialog naming the story is up, so the
        // backend calls below see its result.
        awaitDialog("Hello");
        String mine = kit.call("GET", "story/myStories", kit.annToken, null);
        // Clip 101 must be the first video and 102 must also be present; the whole reply is the
        // failure message.
        assertTrue(mine, mine.contains("\"title\":\"Hello\",\"isDefault\":true,\"videos\":[{\"id\":101,") && mine.contains("{\"id\":102,"));
        String toCarl = kit.call("GET", "story/storiesAssignedToMe", kit.carlToken, null);
        // CARL was assigned nothing, so finding the story among those assigned to him shows the
        // default story reaching him.
        assertTrue(toCarl, toCarl.contains("\"storyTitle\":\"Hello\",\"isDefault\":true"));
    }

    @Test
    public void clipsOverThirtyOneSecondsAreRefused() {
        OtherActivity category = greetings();
        // Row 2 is the 45 s clip, alone above the 31 s limit named in the test.
        tap(category, 2);
        click(category.getWindow().getDecorView(), R.id.tv_select);
        assertEquals(category.getString(R.string.max_videos_duration_reached), title(dialog()));
        // Nothing may have been started, so the flow stays on the category screen.
        assertNull(shadowOf(kit.app).getNextStartedActivity());
    }

    @Test
    public void categoryClipForCachedContactOnly() throws Exception {
        Contact bob = new Contact();
        bob.setUserID(BOB);
        bob.setContactName("Bob S.");
        // BOB goes straight into the app's local contact table, so the specific-caller list has an
        // entry without any phone book rows.
        AppDatabase.getInstance(kit.app).contactResponseDao().insertAll(Collections.singletonList(bob));
        OtherActivity category = greetings();
        // Row 1 is the 12.5 s clip, so only clip 102 should reach the story.
        tap(category, 1);
        click(category.getWindow().getDecorView(), R.id.tv_select);
        OtherActivity story = titled(kit.next(), "Hi Bob");
        click(story.getWindow().getDecorView(), R.id.btn_specific_caller);
        RecyclerView rv = story.findViewById(R.id.rv_specific_callers);
        // The list shows the cached contact name, not the name BOB signed in with.
        assertEquals("Bob S.", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        rv.getChildAt(0).performClick();
        click(story.getWindow().getDecorView(), R.id.btn_done);
        awaitDialog("Hi Bob");
        String toBob = kit.call("GET", "story/storiesAssignedToMe", kit.bobToken, null);
        // BOB gets the story as non-default, not copied, holding clip 102.
        assertTrue(toBob, toBob.contains("\"storyTitle\":\"Hi Bob\",\"isDefault\":false,\"isCopied\":false,\"videos\":[{\"id\":102,"));
        // Exact equality with an empty list shows a story for one chosen caller gives CARL
        // nothing, not even a default.
        assertEquals("{\"statusCode\":200,\"data\":{\"assigned\":[]}}", kit.call("GET", "story/storiesAssignedToMe", kit.carlToken, null));
    }
}

/*
 * Checks the Room story table under a plain Application: after clearing, two assigned stories are
 * inserted and read back with their owner, assignee and video data. They are looked up by part of
 * a phone number and by id, and one is then flagged as copied.
 */
package com.pridalio.storyrbt.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.pojo.AssignedSubcriber;
import com.pridalio.storyrbt.pojo.AssignedToSubscriber;
import com.pridalio.storyrbt.pojo.StoryVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDatabaseTest {

    /**
     * Builds a default story with one video whose link contains the id; owner becomes the assigned
     * subscriber and assignee the assigned-to subscriber.
     */
    private static AssignedStory story(String id, String owner, String assignee) {
        AssignedStory story = new AssignedStory();
        story.setStoryID(id);
        story.setStoryTitle("Story " + id);
        story.setIsDefault(true);
        story.setVideos(Collections.singletonList(new StoryVideo(7, "http://127.0.0.1/v/" + id + ".mp4", 12.5, 1)));
        AssignedSubcriber subcriber = new AssignedSubcriber();
        subcriber.setPhoneNumber(owner);
        story.setAssignedSubcriber(subcriber);
        AssignedToSubscriber to = new AssignedToSubscriber();
        to.setPhoneNumber(assignee);
        story.setAssignedToSubscriber(to);
        return story;
    }

    @Test
    public void storiesAssignedToMeAreStoredAndFoundByPhoneNumber() {
        AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Clearing first keeps the count at exactly two, because the database instance may still
        // hold rows from earlier use.
        db.storyDao().clearStories();
        db.storyDao().insertAll(Arrays.asList(story("s1", "998901112233", "998907778899"), story("s2", "998904445566", "998900000000")));

        List<AssignedStory> stored = db.storyDao().getAllStories();
        assertEquals(2, stored.size());
        AssignedStory found = null;
        // Picks s1 by a part of its owner's number, so the check does not depend on the order rows
        // come back in.
        for (AssignedStory s : stored)
            if (s.getAssignedSubcriber().getPhoneNumber().contains("901112233"))
                found = s;
        assertEquals("s1", found.getStoryID());
        assertEquals("http://127.0.0.1/v/s1.mp4", found.getVideos().get(0).getVideoLink());
        // The long value of the read-back duration must be 12 for the 12.5 that was stored, so the
        // fraction is dropped in the long form.
        assertEquals(12, found.getVideos().get(0).getVideoDuration().longValue());
        assertTrue(found.getIsDefault());
        // Copied was never set, so it reads back as null, not false.
        assertNull(found.getCopied());

        // getStoryByPhoneNumber finds s2 from part of its assignee's number.
        assertEquals("s2", db.storyDao().getStoryByPhoneNumber("900000000").getStoryID());
        // The copied flag is changed in place, and reloading s2 by id shows it.
        db.storyDao().updateStoryIsCopiedValue("s2", true);
        assertTrue(db.storyDao().getStoryById("s2").getCopied());
    }
}

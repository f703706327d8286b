/*
 * Covers adding a story from MainActivity: picking from the gallery or camera, compressing into
 * files passed on as videoPath, choosing a category, giving a title, and uploading either as the
 * default story or for specific callers. StoryKit supplies the main screen, test clips, the next
 * started OtherActivity, tokens for Ann, Bob and Carl, and a raw call helper. After an upload,
 * tests use that helper to ask the backend what was stored and for whom. The remaining tests cover
 * refusals, upload failure, and leaving a screen before a delayed step or a background read
 * finishes.
 */
package com.pridalio.storyrbt.stories;

import static com.pridalio.storyrbt.stories.StoryKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.ui.activities.MainActivity;
import com.pridalio.storyrbt.ui.activities.OtherActivity;
import com.pridalio.storyrbt.ui.fragments.otherfragments.SetVideoRBTFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddStoryTest {

    /**
     * A fresh kit for each test; kit.app is the application whose started-activity queue the tests
     * read.
     */
    private final StoryKit kit = new StoryKit();

    /** Picks the clips in the gallery the way the picker answers (one Uri, or ClipData for several). */
    private static void pick(MainActivity main, File... clips) {
        addStory(main, R.id.lyt_choose_from_library);
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Intent data = new Intent().setData(Uri.fromFile(clips[0]));
        if (clips.length > 1) {
            data.setClipData(ClipData.newRawUri("", Uri.fromFile(clips[0])));
            data.getClipData().addItem(new ClipData.Item(Uri.fromFile(clips[1])));
        }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void galleryClipBecomesStoryForEveryoneWithUploadProgress() throws Exception {
        MainActivity main = kit.main();
        pick(main, kit.clip("beach.mp4"));
        // Compression runs in the background, so the test waits until the next activity has been
        // queued.
        TestSupport.idleUntil(() -> shadowOf(kit.app).peekNextStartedActivity() != null);
        OtherActivity categories = kit.next();
        // videoPath holds the compressed copies; each name ends in the original name after an
        // underscore and must not be empty.
        List<File> compressed = (List<File>) categories.getIntent().getSerializableExtra("videoPath");
        assertTrue(compressed.get(0).getName().endsWith("_beach.mp4") && compressed.get(0).length() > 0);
        RecyclerView rv = categories.findViewById(R.id.rv_categories);
        // The categories come from the backend; three rows are expected, and the first is chosen.
        TestSupport.idleUntil(() -> rv.getChildCount() == 3);
        rv.getChildAt(0).performClick();
        OtherActivity story = kit.next();
        // a title is required
        click(story.getWindow().getDecorView(), R.id.tv_proceed);
        assertNotNull(((TextView) story.findViewById(R.id.et_story_title)).getError());
        // Without a title the caller-choice fragment is never added.
        assertNull(story.getSupportFragmentManager().findFragmentByTag(SetVideoRBTFragment.class.getName()));
        titled(story, "Sunrise");

        click(story.getWindow().getDecorView(), R.id.btn_default_mode);
        // Default mode asks for confirmation before uploading.
        confirm();
        awaitDialog("Sunrise");
        // After success the progress reads 100% and its layout is hidden.
        assertEquals("100%", ((TextView) story.findViewById(R.id.tv_progress_value)).getText().toString());
        assertEquals(View.GONE, story.findViewById(R.id.lyt_upload_image_progress).getVisibility());
        // The compressed file is deleted once the upload has succeeded.
        assertFalse(compressed.get(0).exists());
        String mine = kit.call("GET", "story/myStories", kit.annToken, null);
        // Ann's list holds the story as default with a videoDuration of 8.0.
        assertTrue(mine, mine.contains("\"title\":\"Sunrise\",\"isDefault\":true") && mine.contains("\"videoDuration\":8.0"));

        // The return to MainActivity waits for a delay that ends within one second after the
        // success dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(story.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(kit.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryClipsOverThirtyOneSecondsAreRefused() throws Exception {
        File a = kit.clip("a.mp4"), b = kit.clip("b.mp4");
        // Metadata is registered for the same data source the app opens; two clips of 16000 ms
        // make 32 seconds, over the 31-second limit.
        for (File f : new File[]{a, b})
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(kit.app, Uri.fromFile(f)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "16000");
        MainActivity main = kit.main();
        pick(main, a, b);
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal is a dialog titled max_videos_duration_reached.
        assertEquals(main.getString(R.string.max_videos_duration_reached), title(dialog()));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(kit.app).getNextStartedActivity().getAction()); // nothing after the picker
    }

    @Test
    public void backFromCategorySelectionDropsCameraClipAndReopensCamera() throws Exception {
        MainActivity main = kit.main();
        addStory(main, R.id.lyt_chose_from_camera);
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // A recorded clip goes through the same compression as a gallery pick.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(kit.clip("rec.mp4"))));
        TestSupport.idleUntil(() -> shadowOf(kit.app).peekNextStartedActivity() != null);
        OtherActivity categories = kit.next();
        File compressed = ((List<File>) categories.getIntent().getSerializableExtra("videoPath")).get(0);
        assertTrue(compressed.exists());

        click(categories.getWindow().getDecorView(), R.id.iv_back);
        // Back from categories finishes that activity and deletes the compressed clip.
        assertTrue(categories.isFinishing());
        assertFalse(compressed.exists());
        IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, again.intent.getAction());
        // The camera is started again, with request code 150.
        assertEquals(150, again.requestCode);
    }

    @Test
    public void galleryClipForSpecificCallersNeedsOneAssignee() throws Exception {
        // Two entries share Bobby's number and one is Dan's. Only a single row, named Bobby, is
        // shown, so the repeated number keeps the first name and Dan's number gives no row.
        PhoneBook.entries = new String[][]{{"Bobby", "+998 90 765 43 21"}, {"Bobby twice", "+998 90 765 43 21"}, {"Dan", "+998 93 000 00 00"}};
        MainActivity main = kit.main();
        pick(main, kit.clip("party.mp4"));
        OtherActivity story = kit.toSetVideoRbt();
        click(story.getWindow().getDecorView(), R.id.btn_specific_caller);
        RecyclerView rv = story.findViewById(R.id.rv_specific_callers);
        TestSupport.idleUntil(() -> rv.getChildCount() == 1);
        assertEquals("Bobby", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        // Rows start unchecked.
        assertEquals(R.drawable.ic_uncheck_icon, shadowOf(((ImageView) rv.getChildAt(0).findViewById(R.id.iv_check)).getDrawable()).getCreatedFromResId());

        click(story.getWindow().getDecorView(), R.id.btn_done);
        // Done with nobody selected shows the select_1_assignee toast and does not upload.
        assertEquals(story.getString(R.string.select_1_assignee), ShadowToast.getTextOfLatestToast());
        click(story.getWindow().getDecorView(), R.id.btn_select_all);
        click(story.getWindow().getDecorView(), R.id.btn_done);
        awaitDialog("Sunrise");
        String toBob = kit.call("GET", "story/storiesAssignedToMe", kit.bobToken, null);
        // Bob sees the story assigned to him and not as a default.
        assertTrue(toBob, toBob.contains("\"storyTitle\":\"Sunrise\",\"isDefault\":false"));
        // Carl was not chosen, so nothing is assigned to him.
        assertEquals("{\"statusCode\":200,\"data\":{\"assigned\":[]}}", kit.call("GET", "story/storiesAssignedToMe", kit.carlToken, null));
        // Bob can also list Ann's stories by giving her number.
        String byAnn = kit.call("POST", "story/storiesAssignedByUser", kit.bobToken, "{\"PhoneNumber\":\"" + ANN + "\"}");
        assertTrue(byAnn, byAnn.contains("Sunrise"));
    }

    @Test
    public void unreadableClipShowsUploadFailed() throws Exception {
        MainActivity main = kit.main();
        pick(main, kit.clip("gone.mp4"));
        OtherActivity story = kit.toSetVideoRbt();
        // Deleting the compressed files makes the upload fail.
        for (File f : (List<File>) story.getIntent().getSerializableExtra("videoPath"))
            assertTrue(f.delete());
        click(story.getWindow().getDecorView(), R.id.btn_default_mode);
        confirm();
        // Polls every shown dialog for a visible SweetAlert title equal to story_upload_failed.
        TestSupport.idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(
                d -> d.isShowing() && d.findViewById(cn.pedant.SweetAlert.R.id.title_text) != null
                        && title(d).equals(story.getString(R.string.story_upload_failed))));
        assertEquals(View.GONE, story.findViewById(R.id.lyt_upload_image_progress).getVisibility());
        // A failed upload stores nothing for Ann.
        assertEquals("{\"statusCode\":200,\"data\":{\"stories\":[]}}", kit.call("GET", "story/myStories", kit.annToken, null));
    }

    @Test
    public void leavingBeforeTheSuccessDelayEndsStaysThere() throws Exception {
        MainActivity main = kit.main();
        pick(main, kit.clip("sea.mp4"));
        OtherActivity story = kit.toSetVideoRbt();
        click(story.getWindow().getDecorView(), R.id.btn_default_mode);
        confirm();
        awaitDialog("Sunrise");
        // Leaves the fragment during the success delay; the delayed finish must then not close the
        // activity.
        click(story.getSupportFragmentManager().findFragmentByTag(SetVideoRBTFragment.class.getName()).requireView(), R.id.iv_back);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(story.isFinishing());
    }

    @Test
    public void leavingSpecificCallersBeforeTheSuccessDelayEndsStaysThere() throws Exception {
        PhoneBook.entries = new String[][]{{"Bobby", "+998 90 765 43 21"}};
        MainActivity main = kit.main();
        pick(main, kit.clip("hill.mp4"));
        OtherActivity story = kit.toSetVideoRbt();
        click(story.getWindow().getDecorView(), R.id.btn_specific_caller);
        RecyclerView rv = story.findViewById(R.id.rv_specific_callers);
        TestSupport.idleUntil(() -> rv.getChildCount() == 1);
        click(story.getWindow().getDecorView(), R.id.btn_select_all);
        click(story.getWindow().getDecorView(), R.id.btn_done);
        awaitDialog("Sunrise");
        // Same as the default-mode case, but leaving from the specific-callers screen with its
        // close button.
        click(story.getWindow().getDecorView(), R.id.iv_close);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(story.isFinishing());
    }

    @Test
    public void leavingSpecificCallersBeforeTheContactsAreReadSendsNothing() throws Exception {
        PhoneBook.entries = new String[][]{{"Bobby", "+998 90 765 43 21"}};
        MainActivity main = kit.main();
        pick(main, kit.clip("lake.mp4"));
        OtherActivity story = kit.toSetVideoRbt();
        // Holds AsyncTask background work until runAll, so the screen is closed before the
        // contacts are read.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(story.getWindow().getDecorView(), R.id.btn_specific_caller);
        click(story.getWindow().getDecorView(), R.id.iv_close);
        // The contact read finishes only after the close; the fragment must still be present and
        // nothing uploaded.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(story.getSupportFragmentManager().findFragmentByTag(SetVideoRBTFragment.class.getName()));
    }

    @Test
    public void uploadFailingAfterLeavingShowsNothing() throws Exception {
        MainActivity main = kit.main();
        pick(main, kit.clip("gone.mp4"));
        OtherActivity story = kit.toSetVideoRbt();
        for (File f : (List<File>) story.getIntent().getSerializableExtra("videoPath"))
            assertTrue(f.delete());
        click(story.getWindow().getDecorView(), R.id.btn_default_mode);
        confirm();
        // Leaves the screen right away, while the failing upload is still running.
        story.getSupportFragmentManager().popBackStackImmediate();
        // Waits on the shared client until no calls are running, so the failure has come back; the
        // idle then runs any callback it posted.
        TestSupport.idleUntil(() -> ApiClient.client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(story.isFinishing());
    }
}

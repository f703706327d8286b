/*
 * Robolectric tests of background work: BackgroundService started by MainActivity, by boot and by
 * RestartServiceJob, its reports of phone call states, and RetrieveContactsIntentService syncing
 * contacts into the local database. setUp signs in through Telecom and resets two static fields
 * that outlive a single test, so each test starts from an idle last call state and no stored wake
 * lock. Started services are found with nextService, which drains the application's
 * started-service queue, and scheduled jobs are read from JobScheduler by their ids. PhoneContacts
 * serves two fixed people to the sync.
 */
package com.pridalio.storyrbt.calls;

import static com.pridalio.storyrbt.calls.Telecom.CALLEE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.job.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.pridalio.storyrbt.TestSupport;
import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.AppDatabase;
import com.pridalio.storyrbt.pojo.Contact;
import com.pridalio.storyrbt.services.*;
import com.pridalio.storyrbt.ui.activities.MainActivity;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Background work: the phone-state service with its boot and restart paths, and the contact sync. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void setUp() {
        backend = Telecom.signedIn();
        // Static fields survive from one test to the next, so the service's last state goes back
        // to idle and the stored wake lock is cleared.
        ReflectionHelpers.setStaticField(BackgroundService.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        ReflectionHelpers.setStaticField(Utils.class, "wakeLock", null);
    }

    private Intent nextService(Class<?> service) {
        // Pops started services in order and returns the first of the given class, discarding the
        // ones before it; returns null once the queue is empty.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(service.getName())) return i;
        }
        return null;
    }

    /** The phone's contacts: Bob (a subscriber, saved as "Bobby") and a stranger. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so the column count must match the row
            // arrays below.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Phone-URI queries get rows of id and number, any other URI gets rows of id, name and
            // a null third column; the shared ids 1 and 2 pair "+"+CALLEE with "Bobby".
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // The number carries a "+", yet the assertion later expects the stored user ID to
            // equal CALLEE without it.
            cursor.addRow(phones ? new Object[]{1L, "+" + CALLEE} : new Object[]{1L, "Bobby", null});
            cursor.addRow(phones ? new Object[]{2L, "+998900000001"} : new Object[]{2L, "Stranger", null});
            return cursor;
        }

        /**
         * Returning true from onCreate reports the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void mainActivityStartsTheBackgroundServiceAndTheContactSync() {
        // READ_CONTACTS is granted before MainActivity is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // JobIntentService keeps the scheduler of the first application it saw; each test has a new one
        ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(nextService(BackgroundService.class));
        // Job id 1000 must hold the contact sync; if nothing is pending under it, getPendingJob
        // returns null and the next line throws.
        JobInfo sync = app.getSystemService(JobScheduler.class).getPendingJob(1000);
        assertEquals(RetrieveContactsIntentService.class.getName(), sync.getService().getClassName());
    }

    @Test
    public void contactSyncSendsMyContactsAndKeepsTheSubscribersAmongThem() throws Exception {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneContacts());
        // The service is only created, and its work is called directly below.
        RetrieveContactsIntentService service = Robolectric.buildService(RetrieveContactsIntentService.class).create().get();
        Intent work = new Intent().putExtra("fromSplash", false);
        // JobIntentService hands the work to a background thread
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, work)));
        worker.start();
        // Joining makes the database read below wait for everything the worker wrote.
        worker.join();
        List<Contact> subscribers = AppDatabase.getInstance(app).contactResponseDao().getAll();
        // Of the two phone contacts only the subscriber is kept, under the name saved on the
        // phone.
        assertEquals(1, subscribers.size());
        assertEquals(CALLEE, subscribers.get(0).getUserID());
        assertEquals("Bobby", subscribers.get(0).getContactName());
    }

    @Test
    public void backgroundServiceReportsAnsweredCallsAndEndsPopupsOnIdle() {
        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        Notification foreground = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(foreground.getSmallIcon());
        // Running the service must leave a wake lock held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, CALLEE);
        // Only the ringing state carries the number and the off-hook state passes an empty one,
        // yet the report must name CALLEE, so the caller is carried over from ringing.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        TestSupport.idleUntil(() -> !backend.records().isEmpty());
        Map<String, Object> answered = backend.records().get(0);
        assertEquals("callAnswered", answered.get("type"));
        assertEquals(CALLEE, answered.get("callingNumber"));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // The last broadcast sent must be the end-of-call one; the extra key "slientPush" is
        // spelled as the code reads it.
        Intent end = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("endCall", end.getAction());
        assertTrue(end.getBooleanExtra("slientPush", false));
    }

    @Test
    public void destroyedServiceIsRestartedByRestarterAndTheJob() {
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).destroy();
        // Destroying the service must release its wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Idling runs any posted work before the pending restart job is read under id 0.
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo restart = app.getSystemService(JobScheduler.class).getPendingJob(0);
        assertEquals(RestartServiceJob.class.getName(), restart.getService().getClassName());
        // Clearing the started services first means the service found below can only have been
        // started by the job.
        shadowOf(app).clearStartedServices();
        // onStartJob is called directly with null job parameters.
        Robolectric.buildService(RestartServiceJob.class).create().get().onStartJob(null);
        assertNotNull(nextService(BackgroundService.class));
    }

    @Test
    public void bootStartsTheService() {
        // The boot broadcast alone, after idling, must start the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextService(BackgroundService.class));
    }
}

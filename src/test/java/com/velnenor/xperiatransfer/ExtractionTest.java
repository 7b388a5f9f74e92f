/*
 * Drives a whole extraction in Robolectric. setUp fills fake providers with one message, call,
 * contact, calendar event and bookmark, and each test then taps the start screen's extract button
 * and opens the progress screen it requested. Background tasks go to mTasks instead of running, so
 * a test runs them one at a time through runToEnd and can put pause-dialog taps or device
 * broadcasts between them. Outcomes are read from the progress screen's result code, from the zip
 * in external storage (decrypted with the key built from the app's constants), and from the state
 * of the temporary folder.
 */
package com.velnenor.xperiatransfer;

import static com.velnenor.xperiatransfer.FakeProvider.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.support.v4.app.DialogFragment;

import com.velnenor.xperiatransfer.backup.content.ConversationsExtractor;
import com.velnenor.xperiatransfer.backup.controller.BackupController;
import com.velnenor.xperiatransfer.backup.encryption.AndroidEncryption;
import com.velnenor.xperiatransfer.backup.storage.FileCompressor;
import com.velnenor.xperiatransfer.ui.DeviceConnectedActivity;
import com.velnenor.xperiatransfer.ui.ExtractionCompletedActivity;
import com.velnenor.xperiatransfer.ui.ExtractionProgressActivity;
import com.velnenor.xperiatransfer.ui.LaunchActivity;
import com.velnenor.xperiatransfer.ui.dialog.CancelExtractionDialogFragment;
import com.velnenor.xperiatransfer.util.DeleteFilesTimer;
import com.velnenor.xperiatransfer.util.DeviceManager;
import com.velnenor.xperiatransfer.util.XTConstants;
import com.velnenor.xperiatransfer.util.XTPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The extraction as a user runs it from the start screen's extract button, on a Sony device
 * with data in the host's providers.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractionTest {

    /**
     * The application itself; the first test casts it to XperiaTransferApplication to reach its
     * data controller.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The zip an extraction writes. Tests check that it exists and decrypts after success, and
     * that it is gone after a cancel.
     */
    private final File mZip = new File(Environment.getExternalStorageDirectory(),
            XTConstants.EXTRACTED_DATA_FILE_NAME);
    /**
     * The temporary folder. It must be gone after success, and missing or empty after a stopped
     * run.
     */
    private final File mTempDir = new File(Environment.getExternalStorageDirectory(),
            XTConstants.TEMP_DIR_NAME);
    /**
     * Set by startExtraction. mRequest is the intent the start screen started, kept so
     * Phone.returnResult can hand the progress result back against that same request.
     */
    private ActivityController<LaunchActivity> mLaunch;
    private Intent mRequest;
    private ActivityController<ExtractionProgressActivity> mProgress;
    /** The background tasks, run when a test says. */
    private final List<Runnable> mTasks = new ArrayList<>();

    @Before
    public void setUp() {
        Phone.ready();
        ShadowBuild.setManufacturer("Sony");
        XTPreferences.setDisclaimerVerified(mContext);
        // Background tasks only queue in mTasks and run when a test removes them. This is what
        // lets a test pause, tap or broadcast between two steps of a run.
        ShadowPausedAsyncTask.overrideExecutor(mTasks::add);
        // Conversation with thread_id 1, the thread the SMS row below belongs to.
        insert("content://mms-sms/conversations", "thread_id", 1);
        insert("content://sms", "thread_id", 1, "address", "+46701111111", "body", "Hi");
        insert("content://call_log/calls", "number", "+46702222222", "date", 0, "duration", 5,
                "type", 2);
        // Raw contact pointing at contact 1, marked deleted 0. Contact 1's lookup key k names the
        // vCard file put just below.
        insert("content://com.android.contacts/raw_contacts", "contact_id", 1,
                "account_name", "Phone contacts", "account_type",
                "com.sonyericsson.localcontacts", "deleted", 0);
        insert("content://com.android.contacts/contacts", "lookup", "k");
        // Served by FakeProvider.openAssetFile for the path /contacts/as_vcard/k. Its FN line is
        // what the first test expects as <fn><text>Ann</text></fn>.
        FakeProvider.at("com.android.contacts").putFile("/contacts/as_vcard/k",
                "BEGIN:VCARD\r\nFN:Ann\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
        // First row of the calendars table, so it gets _id 1, the calendar_id the event below
        // refers to.
        insert("content://com.android.calendar/calendars", "account_name", "SYNCML-ORPHANED",
                "account_type", "LOCAL");
        insert("content://com.android.calendar/events", "calendar_id", 1, "title", "Gym");
        // First bookmarks row, _id 1. The next insert goes through the path folder/1, which
        // FakeProvider stores in the same bookmarks table with parent = 1, making News a child of
        // this row.
        insert("content://com.android.browser/bookmarks", "folder", 1, "title", "Bookmarks");
        insert("content://com.android.browser/bookmarks/folder/1", "folder", 0,
                "title", "News", "url", "http://news.example.com");
    }

    @After
    public void tearDown() {
        // Drops the executor override so queued tasks from this test do not leak into the next
        // one.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void theRunEndsWithAnEncryptedZipAndTheCompletedScreen() throws Exception {
        startExtraction();
        // Runs every queued task and the main looper until no task is left, including tasks queued
        // by earlier ones.
        runToEnd();

        // The progress screen finished with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(mProgress.get()).getResultCode());
        // The finished zip was handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mZip.getPath()));
        // A TreeMap keyed by entry name, so keySet prints in alphabetical order, which the
        // expected string below depends on.
        Map<String, String> entries = decryptedEntries();
        assertEquals("[bookmarks.xml, calendar.xml, call_log.xml, contacts.xml, information.xml,"
                + " sms_backup.xml]", entries.keySet().toString());
        assertTrue(entries.get("sms_backup.xml").contains("<body>Hi</body>"));
        assertTrue(entries.get("call_log.xml").contains("<number>+46702222222</number>"));
        assertTrue(entries.get("contacts.xml").contains("<fn><text>Ann</text></fn>"));
        assertTrue(entries.get("calendar.xml").contains("<title>Gym</title>"));
        assertTrue(entries.get("bookmarks.xml").contains("<title>News</title>"));
        // information.xml must name every other entry exactly once as <url>name</url> and must not
        // name itself. For example, count returns 1 for sms_backup.xml and 0 for information.xml.
        for (String name : entries.keySet()) {
            assertEquals(name, name.equals("information.xml") ? 0 : 1, count(
                    entries.get("information.xml"), "<url>" + name + "</url>"));
        }
        // Success removes the temporary folder completely.
        assertFalse(mTempDir.exists());
        // The finished screen no longer listens: a late failure does not change its result.
        ((XperiaTransferApplication) mContext).getDataController().onBackupFailed(
                BackupController.BackupContent.CALL_LOG,
                DataController.DataControllerErrorCode.OUT_OF_MEMORY_DURING_ENCRYPTION);
        assertEquals(Activity.RESULT_OK, shadowOf(mProgress.get()).getResultCode());

        // Delivers the progress screen's RESULT_OK to the start screen, which answers by starting
        // the completed screen.
        Phone.returnResult(mLaunch, mRequest, Activity.RESULT_OK);
        Intent completed = shadowOf(mLaunch.get()).getNextStartedActivity();
        assertEquals(ExtractionCompletedActivity.class.getName(),
                completed.getComponent().getClassName());
        ExtractionCompletedActivity completedScreen =
                Phone.open(ExtractionCompletedActivity.class, completed).get();
        // A USB-plugged battery broadcast while the completed screen is open makes it start
        // DeviceConnectedActivity.
        Phone.battery(100, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(DeviceConnectedActivity.class.getName(), shadowOf(completedScreen)
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noInThePauseDialogResumesTheRunToTheEnd() throws Exception {
        // No tapped once the paused task has ended, and while it is still finishing its row.
        for (boolean whileRunning : new boolean[] {false, true}) {
            // Each pass builds a fresh start screen, and the pass ends by destroying it, so both
            // passes start from the same state.
            startExtraction();
            if (whileRunning) {
                // sOnQuery fires at the start of the first provider query inside the first task.
                // The pause and the No tap therefore happen while that task is mid-work.
                FakeProvider.sOnQuery = this::pauseAndTapNo;
                mTasks.remove(0).run();
            } else {
                mTasks.remove(0).run();
                pauseAndTapNo();
            }
            runToEnd();

            assertEquals(Activity.RESULT_OK, shadowOf(mProgress.get()).getResultCode());
            // Resuming after No still produces all six entries, as in an uninterrupted run.
            assertEquals(6, decryptedEntries().size());
            mLaunch.pause().stop().destroy();
        }
    }

    @Test
    public void yesInThePauseDialogCancelsAndCleansUp() {
        startExtraction();
        mTasks.remove(0).run();
        // The positive button is the Yes that confirms cancelling.
        pause().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the cancelled task's clean-up and any posted messages run before the checks below.
        runToEnd();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(mProgress.get()).getResultCode());
        assertFalse(mTempDir.exists());
        assertFalse(mZip.exists());
        // A RESULT_CANCELED returned to the start screen shows the cancelled toast and re-enables
        // the extract button.
        Phone.returnResult(mLaunch, mRequest, Activity.RESULT_CANCELED);
        assertEquals(mContext.getString(R.string.xt_extract_extraction_cancelled),
                ShadowToast.getTextOfLatestToast());
        assertTrue(mLaunch.get().findViewById(R.id.extractData).isEnabled());
    }

    @Test
    public void connectingUsbOrRemovingTheCardStopsTheRunAndCleansUp() {
        startExtraction();
        // Plugging USB mid-run ends the progress screen at once with the code 1003 that this test
        // expects, before any queued task has run.
        Phone.battery(100, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(1003, shadowOf(mProgress.get()).getResultCode());
        // The queued tasks still run; being cancelled, they may leave the temporary folder behind,
        // but only empty.
        runToEnd();
        assertNoTemporaryFiles();
        mLaunch.pause().stop().destroy();

        // Unplugs first, because the second run needs the ready state again.
        Phone.battery(100, 0);
        startExtraction();
        // The shadow storage state is set as well as the broadcast being sent, so any check of the
        // storage state agrees with the broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        Phone.idle();
        // Unmounting storage ends the run with the code 1002 that this test expects.
        assertEquals(1002, shadowOf(mProgress.get()).getResultCode());
        runToEnd();
        assertNoTemporaryFiles();
        assertFalse(mZip.exists());
    }

    /** The cancelled task's own clean-up may leave the temporary folder, but empty. */
    private void assertNoTemporaryFiles() {
        // File.list returns null when the folder does not exist, so both a missing and an empty
        // folder pass. The assertion message lists whatever files are left.
        String[] files = mTempDir.list();
        assertTrue(Arrays.toString(files), files == null || files.length == 0);
    }

    @Test
    public void theDeleteTimerRemovesTheZipAfterItsWait() throws Exception {
        assertTrue(mZip.createNewFile());
        // A context whose Resources return 0 for the timer's wait integer, so the timer fires
        // without waiting. Any other integer id returns -1.
        Context noWait = new ContextWrapper(mContext) {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                        resources.getConfiguration()) {
                    @Override
                    public int getInteger(int id) {
                        return id == R.integer.delete_files_timer_wait_milliseconds ? 0 : -1;
                    }
                };
            }
        };

        new DeleteFilesTimer().startTimer(noWait);

        // Polls up to 250 times at 20 ms, about five seconds, and stops as soon as the zip is
        // gone.
        for (int i = 0; i < 250 && mZip.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(mZip.exists());
    }

    /** Taps the start screen's extract button and opens the screen it starts. */
    private void startExtraction() {
        // setup() runs the screen to resumed. The disclaimer was marked verified in setUp, so the
        // click goes straight to starting the extraction.
        mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup();
        mLaunch.get().findViewById(R.id.extractData).performClick();
        mRequest = shadowOf(mLaunch.get()).getNextStartedActivity();
        // Opens the started progress screen with the exact intent the start screen sent.
        mProgress = Phone.open(ExtractionProgressActivity.class, mRequest);
    }

    /** Taps cancel on the progress screen; the extraction pauses and asks. */
    private AlertDialog pause() {
        // The cancel tap disables the button at once; it is enabled again only after No.
        mProgress.get().findViewById(R.id.cancelExtraction).performClick();
        assertFalse(mProgress.get().findViewById(R.id.cancelExtraction).isEnabled());
        // The dialog is shown through a fragment transaction. Running pending transactions makes
        // the fragment findable by the tag ce_dialog right away.
        mProgress.get().getSupportFragmentManager().executePendingTransactions();
        DialogFragment ask = (DialogFragment) mProgress.get().getSupportFragmentManager()
                .findFragmentByTag("ce_dialog");
        assertTrue(ask instanceof CancelExtractionDialogFragment);
        return (AlertDialog) ask.getDialog();
    }

    private void pauseAndTapNo() {
        AlertDialog dialog = pause();
        // Pausing cancels the running task, which interrupts its thread: here the test's own.
        Thread.interrupted();
        // No resumes the run; the idle that follows lets the resume be posted and handled.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertTrue(mProgress.get().findViewById(R.id.cancelExtraction).isEnabled());
    }

    /** Runs the background tasks one at a time, each followed by the looper. */
    private void runToEnd() {
        // Idles first so work posted while the screens started is handled before any task runs.
        Phone.idle();
        while (!mTasks.isEmpty()) {
            // remove(0) runs tasks in the order they were queued. Tasks queued during a run are
            // appended and run later in this loop.
            mTasks.remove(0).run();
            Phone.idle();
        }
    }

    /** The zip's entries, each decrypted with the app's own key. */
    private Map<String, String> decryptedEntries() throws Exception {
        // The decryption key is the four constants joined in this fixed order.
        String key = ConversationsExtractor.CIPHER_KEY + BackupController.CIPHER_KEY_2
                + FileCompressor.CIPHER_KEY_3 + DeviceManager.CIPHER_KEY_4;
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(mZip)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                try (InputStream in = new AndroidEncryption().getDecryptedInputStream(
                        zip.getInputStream(entry), key)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reads the whole decrypted stream; the bytes are then decoded as UTF-8.
                    in.transferTo(out);
                    entries.put(entry.getName(), out.toString("UTF-8"));
                }
            }
        }
        return entries;
    }

    private static int count(String text, String part) {
        // Pattern.quote makes the tags match literally. The -1 limit keeps trailing empty pieces,
        // so a match at the very end still counts: "a<x>b<x>" splits into a, b and an empty
        // string, and 3 - 1 gives 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}

/*
 * Runs each backup content's extractor against rows inserted into content providers through
 * FakeProvider, then parses the XML it wrote and checks it with XPath. setUp pins the time zone to
 * UTC, reports external storage as mounted, makes AsyncTask work run on the calling thread and
 * sets the manufacturer to Sony. tearDown undoes the executor, time zone and SDK level changes.
 * extract() is the shared path for content checks: it stores the parsed document in mXml, which
 * text() then queries. Two tests instead drive whole controllers through listen() and check which
 * listener events fire and that every cursor ends closed.
 */
package com.velnenor.xperiatransfer;

import static com.velnenor.xperiatransfer.FakeProvider.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.backup.content.DataExtractor.DataExtractorResult;
import com.velnenor.xperiatransfer.backup.controller.BackupController;
import com.velnenor.xperiatransfer.backup.controller.BackupController.BackupContent;
import com.velnenor.xperiatransfer.backup.controller.BookmarkBackupController;
import com.velnenor.xperiatransfer.backup.controller.CalendarBackupController;
import com.velnenor.xperiatransfer.backup.controller.CallLogBackupController;
import com.velnenor.xperiatransfer.backup.controller.ContactsBackupController;
import com.velnenor.xperiatransfer.backup.controller.ConversationsBackupController;
import com.velnenor.xperiatransfer.backup.controller.DeviceInformationBackupController;
import com.velnenor.xperiatransfer.backup.controller.NotesBackupController;
import com.velnenor.xperiatransfer.backup.storage.FileInformation;
import com.velnenor.xperiatransfer.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

/**
 * Each backup content through the extractor its controller picks for the device, on rows in the
 * host's providers; the XML it writes is read back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupContentsTest {

    /** 2014-03-01 13:05:09 UTC. */
    private static final long DATE = 1393679109000L;
    /**
     * This is DATE as the extractors print it in UTC. With any other default zone the hour would
     * shift, which is why setUp sets UTC.
     */
    private static final String DATE_TEXT = "2014-03-01 13:05:09";

    /**
     * Every controller in these tests is built on the host's Application.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The SDK level is captured before any test overrides it, so tearDown can put the real value
     * back.
     */
    private final int mSdk = Build.VERSION.SDK_INT;
    /**
     * The default zone is saved so tearDown can restore it after setUp replaces it with UTC.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();
    /**
     * Holds the parsed output of the last extract() call, and text() reads from it.
     */
    private Document mXml;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // External storage reads as mounted in every test, because FileUtil places its temporary
        // folder there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs at once on the calling thread. extract() resets this so that its
        // extractor gets a real background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Sony is the default here. The notes and empty-provider tests switch to samsung and one
        // calendar test to motorola, and deviceInformation expects the brand as lower-case sony.
        ShadowBuild.setManufacturer("Sony");
    }

    @After
    public void tearDown() {
        // Removes the inline executor so it cannot leak into other tests.
        ShadowPausedAsyncTask.reset();
        TimeZone.setDefault(mTimeZone);
        // Tests that pretend to run on an older SDK write SDK_INT by reflection, and this restores
        // the captured value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", mSdk);
    }

    @Test
    public void callLog() throws Exception {
        // Three calls for i = 1 to 3 give numbers ending in 1, 2 and 3 and durations of 60, 120
        // and 180, all of type 1.
        for (int i = 1; i <= 3; i++) {
            insert("content://call_log/calls", "number", "+4670000000" + i, "date", DATE,
                    "duration", 60 * i, "type", 1);
        }

        extract(new CallLogBackupController(mContext));

        // amount counts the three rows, and version is the call-log document version.
        assertEquals("3", text("/calls/@amount"));
        assertEquals("1.0", text("/calls/@version"));
        // Id 2 is expected to carry the second row: number +46700000002 and duration 60 × 2 = 120.
        assertEquals("+46700000002", text("/calls/call[@id='2']/number"));
        assertEquals(DATE_TEXT, text("/calls/call[@id='2']/date"));
        assertEquals("120", text("/calls/call[@id='2']/duration"));
        assertEquals("1", text("/calls/call[@id='3']/type"));
        // The provider's _id column must not be written as a child element.
        assertEquals("0", text("count(/calls/call/_id)"));
    }

    @Test
    public void conversations() throws Exception {
        // Thread 1 gets two sms and thread 2 one mms, so each thread also gets an empty cursor for
        // the other kind.
        insert("content://mms-sms/conversations", "thread_id", 1);
        insert("content://mms-sms/conversations", "thread_id", 2);
        insert("content://sms", "thread_id", 1, "address", "+46701111111", "body", "Hi",
                "date", DATE);
        insert("content://sms", "thread_id", 1, "address", "+46701111111", "body", "Bye",
                "date", DATE);
        // The mms date is stored in seconds and the sms dates in milliseconds, yet both must print
        // as DATE_TEXT.
        insert("content://mms", "thread_id", 2, "date", DATE / 1000, "msg_box", 1);
        // mms 1 has three address rows. The one with a null address is expected to be left out,
        // which leaves two address elements.
        insert("content://mms/1/addr", "address", "+46702222222", "type", 137);
        insert("content://mms/1/addr", "address", "+46703333333", "type", 130);
        insert("content://mms/1/addr", "address", null, "type", 151);
        // mms 1 has two parts: a text part, written with encoding text, and an image part with no
        // text whose bytes are read from the file /part/2 and written as Base64.
        insert("content://mms/part", "mid", 1, "ct", "text/plain", "text", "See this");
        insert("content://mms/part", "mid", 1, "ct", "image/jpeg", "cl", "photo.jpg",
                "text", null);
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        // Five bytes give eight Base64 characters. One full 3-byte group makes four, and the last
        // two bytes make three plus one = pad, giving /9gBAgM=.
        FakeProvider.at("mms").putFile("/part/2", image);

        extract(new ConversationsBackupController(mContext));

        assertEquals("2", text("/conversations/@amount"));
        assertEquals("1.1", text("/conversations/@version"));
        // Conversation 1 holds both sms of thread 1, so its count is 2.
        assertEquals("2", text("/conversations/conversation[1]/@count"));
        assertEquals("Bye", text("/conversations/conversation[1]/sms[@id='2']/body"));
        assertEquals(DATE_TEXT, text("/conversations/conversation[1]/sms[1]/date"));
        String mms = "/conversations/conversation[2]/mms[@id='1']";
        assertEquals(DATE_TEXT, text(mms + "/date"));
        assertEquals("+46702222222", text(mms + "/address[@type='137']"));
        assertEquals("2", text("count(" + mms + "/address)"));
        assertEquals("", text(mms + "/address[@type='151']"));
        assertEquals("See this", text(mms + "/attachment[@id='1']/text"));
        assertEquals("text", text(mms + "/attachment[@id='1']/encoding"));
        assertEquals("photo.jpg", text(mms + "/attachment[@id='2']/name"));
        assertEquals("b64", text(mms + "/attachment[@id='2']/encoding"));
        assertEquals("/9gBAgM=", text(mms + "/attachment[@id='2']/text"));
        // Thread 1 has no mms and thread 2 no sms: their empty cursors are closed too.
        for (String authority : new String[] {"sms", "mms"}) {
            // FakeProvider keeps each cursor it has returned in mCursors, so this loop checks
            // every query either extractor made.
            for (Cursor cursor : FakeProvider.at(authority).mCursors) {
                assertTrue(cursor.isClosed());
            }
        }
    }

    @Test
    public void contactsOfASonyDeviceAsXCard() throws Exception {
        // There are two raw contacts but only one contacts row, lookup key1, whose vCard text is
        // served at as_vcard/key1, so one card is expected.
        String accounts = "content://com.android.contacts/raw_contacts";
        insert(accounts, "contact_id", 1, "account_name", "Phone contacts",
                "account_type", "com.sonyericsson.localcontacts", "deleted", 0);
        insert(accounts, "contact_id", 2, "account_name", "me@example.com",
                "account_type", "com.google", "deleted", 0);
        insert("content://com.android.contacts/contacts", "lookup", "key1");
        // The NOTE line continues after CRLF and two spaces. Unfolding drops the CRLF and one
        // space, so the text reads first part and the second with a single space.
        FakeProvider.at("com.android.contacts").putFile("/contacts/as_vcard/key1",
                ("BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N:Doe;John;;;\r\nFN:John Doe\r\nTEL;CELL:+46701234567\r\n"
                + "EMAIL;HOME:john@example.com\r\nADR;HOME:;;Main Street 1;Lund;;22100;Sweden\r\n"
                + "NOTE:first part\r\n  and the second\r\nX-MOOD;A;B:calm\r\nEND:VCARD\r\n")
                .getBytes(StandardCharsets.UTF_8));

        extract(new ContactsBackupController(mContext));

        assertEquals("1", text("/vCards/@amount"));
        String card = "/vCards/vCard[@id='1']";
        // N:Doe;John;;; fills surname and given. The empty fields, prefix among them, must produce
        // no elements.
        assertEquals("Doe", text(card + "/n/surname"));
        assertEquals("John", text(card + "/n/given"));
        assertEquals("0", text("count(" + card + "/n/prefix)"));
        assertEquals("John Doe", text(card + "/fn/text"));
        // TEL;CELL keeps CELL as a type parameter and the number as the uri.
        assertEquals("CELL", text(card + "/tel/parameters/type/text"));
        assertEquals("+46701234567", text(card + "/tel/uri"));
        assertEquals("john@example.com", text(card + "/email/text"));
        assertEquals("Main Street 1", text(card + "/adr/street"));
        assertEquals("22100", text(card + "/adr/code"));
        assertEquals("Sweden", text(card + "/adr/country"));
        assertEquals("first part and the second", text(card + "/note/text"));
        // X-MOOD is not handled, so it goes under unknown_or_unhandled with its name lower-cased
        // and its value calm, and its parameters A and B become lower-case text elements a and b.
        assertEquals("calm", text(card + "/unknown_or_unhandled/x-mood/value"));
        assertEquals("a b", text("concat(" + card + "/unknown_or_unhandled/x-mood/text[1], ' ', "
                + card + "/unknown_or_unhandled/x-mood/text[2])"));
    }

    @Test
    public void calendarFromApi14() throws Exception {
        // Calendar 1 is the local SYNCML-ORPHANED one and calendar 2 a Google account. Only the
        // event in calendar 1 is expected, so amount is 1.
        String calendars = "content://com.android.calendar/calendars";
        insert(calendars, "account_name", "SYNCML-ORPHANED", "account_type", "LOCAL");
        insert(calendars, "account_name", "me@example.com", "account_type", "com.google");
        // hasAlarm and hasAttendeeData are 1, so the reminder and attendee rows below must appear
        // under this event. The synced event has both set to 0.
        insert("content://com.android.calendar/events", "calendar_id", 1, "title", "Dentist",
                "dtstart", DATE, "hasAlarm", 1, "hasAttendeeData", 1);
        insert("content://com.android.calendar/events", "calendar_id", 2, "title", "Synced",
                "dtstart", DATE, "hasAlarm", 0, "hasAttendeeData", 0);
        insert("content://com.android.calendar/reminders", "event_id", 1, "minutes", 15,
                "method", 1);
        insert("content://com.android.calendar/attendees", "event_id", 1,
                "attendeeName", "Anna", "attendeeEmail", "anna@example.com",
                "attendeeRelationship", 1, "attendeeType", 1, "attendeeStatus", 1);

        extract(new CalendarBackupController(mContext));

        assertEquals("1", text("/calendar/@amount"));
        String event = "/calendar/event[@id='1']";
        assertEquals("Dentist", text(event + "/title"));
        assertEquals(DATE_TEXT, text(event + "/dtstart"));
        assertEquals("15", text(event + "/reminder[@id='1']/minutes"));
        assertEquals("Anna", text(event + "/attendee[@id='1']/attendeeName"));
    }

    @Test
    public void calendarFromApi8() throws Exception {
        // At SDK 8 the calendar row uses _sync_account and _sync_account_type, the names this path
        // is expected to read.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
        insert("content://com.android.calendar/calendars", "_sync_account", "SYNCML-ORPHANED",
                "_sync_account_type", "com.sonyericsson.localcalendar");
        insert("content://com.android.calendar/events", "calendar_id", 1, "title", "Lunch",
                "dtstart", DATE, "hasAlarm", 1);
        insert("content://com.android.calendar/reminders", "event_id", 1, "minutes", 10,
                "method", 1);

        extract(new CalendarBackupController(mContext));

        assertEquals("Lunch", text("/calendar/event[@id='1']/title"));
        assertEquals(DATE_TEXT, text("/calendar/event[@id='1']/dtstart"));
        assertEquals("10", text("/calendar/event[@id='1']/reminder/minutes"));
    }

    @Test
    public void calendarOfAMotorolaDeviceBelowApi8() throws Exception {
        // At SDK 7 on a Motorola the rows live under the calendar authority instead of
        // com.android.calendar. This event has dtend but no dtstart.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7);
        ShadowBuild.setManufacturer("motorola");
        insert("content://calendar/calendars", "_sync_account", "Local",
                "_sync_account_type", "Local");
        insert("content://calendar/events", "calendar_id", 1, "title", "Match",
                "dtend", DATE, "hasAttendeeData", 1);
        insert("content://calendar/attendees", "event_id", 1, "attendeeName", "Bo",
                "attendeeEmail", "bo@example.com", "attendeeRelationship", 2,
                "attendeeType", 1, "attendeeStatus", 0);

        extract(new CalendarBackupController(mContext));

        assertEquals("Match", text("/calendar/event[@id='1']/title"));
        assertEquals(DATE_TEXT, text("/calendar/event[@id='1']/dtend"));
        assertEquals("Bo", text("/calendar/event[@id='1']/attendee/attendeeName"));
    }

    @Test
    public void bookmarksInFoldersFromApi14() throws Exception {
        // Row 1 is a folder. Rows 2 and 3 are inserted under that folder's path and must appear as
        // bookmarks 2 and 3 inside folder 1, so amount is 2.
        String bookmarks = "content://com.android.browser/bookmarks";
        insert(bookmarks, "folder", 1, "title", "Work", "created", DATE);
        insert(bookmarks + "/folder/1", "folder", 0, "title", "Wiki",
                "url", "http://wiki.example.com", "created", DATE);
        // Favicon bytes 1, 2, 3 form one 3-byte group, so Base64 gives the four characters AQID
        // with no padding. This row has no created date.
        insert(bookmarks + "/folder/1", "folder", 0, "title", "Mail",
                "url", "http://mail.example.com", "favicon", new byte[] {1, 2, 3});

        extract(new BookmarkBackupController(mContext));

        assertEquals("2", text("/bookmarks/@amount"));
        assertEquals("Work", text("/bookmarks/folder[@id='1']/information/title"));
        assertEquals(DATE_TEXT, text("/bookmarks/folder[@id='1']/information/created"));
        assertEquals("http://wiki.example.com",
                text("/bookmarks/folder[@id='1']/bookmark[@id='2']/url"));
        assertEquals(DATE_TEXT, text("/bookmarks/folder[@id='1']/bookmark[@id='2']/created"));
        assertEquals("AQID", text("/bookmarks/folder[@id='1']/bookmark[@id='3']/favicon"));
    }

    @Test
    public void flatBookmarksBelowApi14() throws Exception {
        // Below SDK 14 the browser authority has no folders. Only the row with bookmark 1 is
        // expected, so the visited-only row is dropped, amount is 1, and the bookmark lands in one
        // folder titled Phone Transfer.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        String bookmarks = "content://browser/bookmarks";
        insert(bookmarks, "bookmark", 1, "created", DATE, "date", DATE, "favicon",
                new byte[] {4, 5, 6}, "title", "News", "url", "http://news.example.com",
                "visits", 3);
        insert(bookmarks, "bookmark", 0, "created", DATE, "date", DATE, "favicon", null,
                "title", "Visited only", "url", "http://other.example.com", "visits", 1);

        extract(new BookmarkBackupController(mContext));

        assertEquals("1", text("/bookmarks/@amount"));
        assertEquals("Phone Transfer", text("/bookmarks/folder/information/title"));
        assertEquals("News", text("/bookmarks/folder/bookmark[@id='1']/title"));
        assertEquals("BAUG", text("/bookmarks/folder/bookmark[@id='1']/favicon"));
        assertEquals(DATE_TEXT, text("/bookmarks/folder/bookmark[@id='1']/date"));
    }

    @Test
    public void samsungNotes() throws Exception {
        // On samsung the notes come from two providers, memo and postit. amount 2 counts one row
        // of each, and each kind numbers its ids from 1.
        ShadowBuild.setManufacturer("samsung");
        insert("content://com.samsung.sec.android/memo/all", "title", "Shopping",
                "content", "Milk", "create_t", DATE);
        insert("content://com.sec.android.widgetapp.postit/postit", "text", "Call Bo",
                "color", 2);

        extract(new NotesBackupController(mContext));

        assertEquals("2", text("/notes/@amount"));
        assertEquals("Milk", text("/notes/memo[@id='1']/content"));
        assertEquals(DATE_TEXT, text("/notes/memo[@id='1']/create_t"));
        assertEquals("Call Bo", text("/notes/postit[@id='1']/text"));
    }

    @Test
    public void deviceInformation() throws Exception {
        ShadowBuild.setModel("D6603");
        File camera = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        // Each file gets as many zero bytes as its name has characters: 5, 5 and 7. The test
        // expects amount 2 but size 17, so the hidden file is left out of the count while its
        // bytes are in the size.
        for (String name : new String[] {"a.jpg", "b.jpg", ".hidden"}) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, name))) {
                out.write(new byte[name.length()]);
            }
        }
        // A 42-byte calendar.xml in the temporary folder is listed as the calendar backup file.
        // The report must give its content name, bare file name and size.
        File calendar = FileUtil.getFile("calendar.xml");
        try (FileOutputStream out = new FileOutputStream(calendar)) {
            out.write(new byte[42]);
        }
        List<FileInformation> files = Arrays.asList(
                new FileInformation(BackupContent.CALENDAR, calendar));

        extract(new DeviceInformationBackupController(mContext, files));

        assertEquals("D6603", text("/information/model"));
        assertEquals("sony", text("/information/brand"));
        assertEquals("1.0", text("/information/apk_version"));
        // android_version is the SDK level, which this test leaves unchanged.
        assertEquals(String.valueOf(mSdk), text("/information/android_version"));
        assertEquals("2", text("/information/datatype[@type='camera']/amount"));
        assertEquals("17", text("/information/datatype[@type='camera']/size"));
        assertEquals("CALENDAR", text("/information/file/name"));
        assertEquals("calendar.xml", text("/information/file/url"));
        assertEquals("42", text("/information/file/size"));
    }

    @Test
    public void anEmptyProviderGivesAnEmptyBackupAndClosesItsCursors() {
        ShadowBuild.setManufacturer("samsung");
        String[] authorities = {"call_log", "com.samsung.sec.android",
                "com.sec.android.widgetapp.postit"};
        for (String authority : authorities) {
            // Registered with no rows, so every query on these authorities returns an empty
            // cursor.
            FakeProvider.register(authority);
        }
        for (BackupController controller : new BackupController[] {
                new CallLogBackupController(mContext), new NotesBackupController(mContext)}) {
            // Each controller must report only empty for its own content, write no file and still
            // close every cursor.
            List<String> events = listen(controller);

            controller.startExtraction();
            Phone.idle();

            assertEquals(Arrays.asList("empty " + controller.getBackupContent()), events);
            assertFalse(FileUtil.getFile(controller.getFileName()).exists());
        }
        for (String authority : authorities) {
            for (Cursor cursor : FakeProvider.at(authority).mCursors) {
                assertTrue(cursor.isClosed());
            }
        }
    }

    @Test
    public void stoppingARunningExtractionCancelsItAndClosesItsCursors() throws Exception {
        insert("content://com.android.calendar/calendars", "account_name", "SYNCML_ORPHANED",
                "account_type", "LOCAL");
        insert("content://com.android.calendar/events", "calendar_id", 1, "title", "Gym",
                "hasAlarm", 1);
        insert("content://com.android.calendar/reminders", "event_id", 1, "minutes", 5,
                "method", 1);
        BackupController controller = new CalendarBackupController(mContext);
        List<String> events = listen(controller);

        // stopExtraction follows startExtraction before Phone.idle() is called, and the only event
        // expected is canceled, with no file left behind.
        controller.startExtraction();
        controller.stopExtraction();
        Phone.idle();

        assertEquals(Arrays.asList("canceled"), events);
        assertFalse(FileUtil.getFile(controller.getFileName()).exists());
        List<Cursor> cursors = FakeProvider.at("com.android.calendar").mCursors;
        // Exactly three cursors are expected, and every one must be closed even though the run was
        // stopped.
        assertEquals(3, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    /**
     * Runs the controller's extractor into memory, on a background thread as the phone does, and
     * parses what it wrote. Progress must reach the listener on the main thread.
     */
    private void extract(BackupController controller) throws Exception {
        // Drops setUp's inline executor so the extractor's work runs on a background thread.
        ShadowPausedAsyncTask.reset();
        DataExtractor extractor = controller.getExtractor();
        final List<DataExtractorResult> results = new ArrayList<>();
        final List<Boolean> progressOnMainThread = new ArrayList<>();
        // For each progress call, the listener records whether it ran on the main looper.
        extractor.addExtratorListener(new DataExtractor.ExtractorListener() {
            @Override
            public void extractionDone(DataExtractorResult result) {
                results.add(result);
            }

            @Override
            public void onExtractionInProgress(int totalAmount, int current) {
                progressOnMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        extractor.startExtracting(out);
        // Polls up to 500 times at 10 ms each, about five seconds, calling Phone.idle() each
        // round, until a result arrives.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            Phone.idle();
        }
        // Exactly one DATA_EXTRACTED is required. A second call or any other result fails the
        // test.
        assertEquals(Arrays.asList(DataExtractorResult.DATA_EXTRACTED), results);
        // This also passes when no progress was reported. It fails only if some call came from
        // another thread.
        assertFalse(progressOnMainThread.contains(false));
        mXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Evaluates as a string, so count() gives "0" and a missing node gives an empty string.
     */
    private String text(String xpath) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, mXml);
    }

    /**
     * Records completed, empty, failed and canceled events as strings in the order they arrive.
     * Progress calls are ignored.
     */
    private static List<String> listen(BackupController controller) {
        final List<String> events = new ArrayList<>();
        controller.addBackupListener(new BackupController.BackupListener() {
            @Override
            public void onBackupCompleted(BackupContent content, FileInformation info) {
                events.add("completed " + content);
            }

            @Override
            public void onBackupIsEmpty(BackupContent content, String error) {
                events.add("empty " + content);
            }

            @Override
            public void onBackupInProgress(BackupContent content, int size, int progress) {
            }

            @Override
            public void onBackupFailed(BackupContent content,
                    DataController.DataControllerErrorCode errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onBackupCanceled() {
                events.add("canceled");
            }
        });
        return events;
    }
}

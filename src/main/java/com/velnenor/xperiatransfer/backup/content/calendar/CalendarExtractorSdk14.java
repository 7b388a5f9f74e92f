/*
 * Exports every event of the local calendars listed by the subclass's getLocalCalendarId into a
 * calendar XML document, on a background AsyncTask. startExtracting launches the task, and
 * doInBackground queries the matching events and writes one event element per row through a
 * SerializerManager. An event's reminder and attendee elements are nested inside it when its
 * hasAlarm or hasAttendeeData flag is 1. Progress goes to setNumberOfDataContent and the final
 * result to extractionDone. Cancelling through stopExtracting closes the open cursors and reports
 * EXTRACTION_CANCELED instead.
 */
package com.velnenor.xperiatransfer.backup.content.calendar;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;

import com.velnenor.xperiatransfer.backup.content.DataExtractor;
import com.velnenor.xperiatransfer.util.DatabaseHelper;
import com.velnenor.xperiatransfer.util.SerializerManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Extracts calendar events from Sdk14 devices to an XML document
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class CalendarExtractorSdk14 extends DataExtractor {

    private static final String DOCUMENT_TAG = "calendar";
    private static final String START_TAG = "event";
    private static final String ATTENDE_TAG = "attendee";
    private static final String REMINDER_TAG = "reminder";
    private static final String XML_VERSION = "1.0";

    /**
     * Cursors are held in fields rather than locals so handleCancellation can close whichever one
     * is open when the task is cancelled.
     */
    private Cursor mEventsCursor;
    private Cursor mAttendeesCursor;
    private Cursor mRemindersCursor;
    /**
     * Not assigned in this class; handleCancellation closes it like the other cursors if a
     * subclass has set it.
     */
    protected Cursor mCalendarsCursor;
    private ExtractCalendar mExtractCalendar;

    public CalendarExtractorSdk14(Context context) {
        super(context);
    }

    @Override
    public void startExtracting(OutputStream outputStream) {
        // Each call creates a new task, because an AsyncTask instance can only be executed once;
        // stopExtracting acts on the most recent one.
        mExtractCalendar = new ExtractCalendar();
        mExtractCalendar.execute(outputStream);
    }

    @Override
    public void stopExtracting() {
        // cancel(true) may interrupt the worker thread; the loops in doInBackground and getData
        // also check isCancelled and stop between rows.
        mExtractCalendar.cancel(true);
    }

    /**
     * Reached from the task's onCancelled callbacks on the main thread, so a cancelled run reports
     * EXTRACTION_CANCELED rather than going through onPostExecute.
     */
    @Override
    public void handleCancellation() {
        if (mEventsCursor != null) {
            mEventsCursor.close();
        }
        if (mAttendeesCursor != null) {
            mAttendeesCursor.close();
        }
        if (mRemindersCursor != null) {
            mRemindersCursor.close();
        }
        if (mCalendarsCursor != null) {
            mCalendarsCursor.close();
        }

        extractionDone(DataExtractorResult.EXTRACTION_CANCELED);
    }

    /**
     * Must return a non-null list; an empty list makes the task write nothing and report NO_DATA.
     */
    protected abstract List<String> getLocalCalendarId();

    /*
     * Asynchronous implementation
     */
    private class ExtractCalendar extends AsyncTask<OutputStream, Integer, DataExtractorResult> {

        private int eventIdIndex;
        private OutputStream mOutputStream;
        private SerializerManager manager;
        private int mNumberOfEvents;

        /**
         * The result stays NO_DATA when there are no local calendars or the query returns null or
         * zero rows. It becomes DATA_EXTRACTED once the root tag is closed, even when the loop
         * stopped on cancellation. It becomes MEMORY_ERROR when writing or closing the stream
         * throws IOException.
         */
        protected DataExtractorResult doInBackground(OutputStream... outputStream) {
            DataExtractorResult result = DataExtractorResult.NO_DATA;

            // Get events from all local calendars
            mOutputStream = outputStream[0];
            List<String> localCalendarIds = CalendarExtractorSdk14.this.getLocalCalendarId();
            if (!localCalendarIds.isEmpty()) {
                // Constructing query parts to get all events from all local calendars
                String whereClause = CalendarContract.Events.CALENDAR_ID + " = ?";
                // One placeholder per calendar ID keeps the IDs as bound arguments; for IDs [3, 5,
                // 9] the clause becomes "calendar_id = ? OR calendar_id = ? OR calendar_id = ?"
                // with arguments {"3", "5", "9"}.
                String[] calendarIdParts = new String[localCalendarIds.size()];
                calendarIdParts[0] = localCalendarIds.get(0);
                for(int i = 1; i < localCalendarIds.size(); i++) {
                    whereClause += " OR " + CalendarContract.Events.CALENDAR_ID + " = ?";
                    calendarIdParts[i] = localCalendarIds.get(i);
                }
                // A null projection returns every column of the events table, and extractEvent
                // turns each one into a child tag.
                mEventsCursor = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, whereClause, calendarIdParts, null);
                if (mEventsCursor != null) {
                    mNumberOfEvents = mEventsCursor.getCount();
                    if (mNumberOfEvents > 0) {
                        try {
                            manager = new SerializerManager();
                            manager.startSerialization(mOutputStream, DOCUMENT_TAG, mNumberOfEvents, XML_VERSION);

                            // count starts at 1 and is posted before each event is written, so
                            // five events report (5, 1) through (5, 5).
                            int count = 1;
                            // Kept in a field because extractEvent uses it both to skip the ID
                            // column and to look up the event's reminders and attendees.
                            eventIdIndex = mEventsCursor.getColumnIndex(CalendarContract.Events._ID);
                            while (!isCancelled() && mEventsCursor.moveToNext()) {
                                publishProgress(mNumberOfEvents, count++);
                                extractEvent(mEventsCursor);
                            }

                            manager.endSerialization(DOCUMENT_TAG);
                            manager.flush();
                            result = DataExtractorResult.DATA_EXTRACTED;

                        } catch (IOException e) {
                            result = DataExtractorResult.MEMORY_ERROR;
                        }
                    }
                    mEventsCursor.close();
                }
            }

            // Closing runs even when nothing was written, and a failure here overrides an earlier
            // DATA_EXTRACTED.
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = DataExtractorResult.MEMORY_ERROR;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progressInfo) {
            // Index 0 is the total number of events and index 1 the running count posted by
            // doInBackground.
            setNumberOfDataContent(progressInfo[0], progressInfo[1]);
        }

        @Override
        protected void onPostExecute(DataExtractorResult result) {
            extractionDone(result);
        }

        /**
         * The event's ID goes into the id attribute of the opening tag, and every other non-null
         * column becomes a child tag named after the column. Because endTag comes last, reminder
         * and attendee elements land inside the event element, right after the flag column that
         * triggered them.
         */
        private void extractEvent(Cursor cursor) throws IOException {
            manager.startTagWithAttribute(START_TAG, "id", cursor.getString(eventIdIndex));
            String[] columnNames = cursor.getColumnNames();
            int columnIndex = 0;
            // Loop goes through all event attributes
            for (String key : columnNames) {
                columnIndex = cursor.getColumnIndex(key);
                if (columnIndex != eventIdIndex && !cursor.isNull(columnIndex)) {
                    // These four columns hold long timestamps, so they are written through
                    // DatabaseHelper.getDate rather than as raw numbers.
                    if (key.equals("lastDate") || key.equals("dtend") || key.equals("dtstart") ||
                            key.equals("modified_time")) {
                        // Converting dates to readable form
                        manager.addTagWithValue(key,
                                DatabaseHelper.getDate(cursor.getLong(columnIndex)));
                    } else if (key.equals("hasAlarm")) {
                        // The flag is written as stored and then read as an int; only the value 1
                        // triggers the nested query.
                        manager.addTagWithValue(key, cursor.getString(columnIndex));
                        if (cursor.getInt(columnIndex) == 1) {
                            // Extract reminder
                            getReminder(cursor.getInt(eventIdIndex));
                        }
                    } else if (key.equals("hasAttendeeData")) {
                        manager.addTagWithValue(key, cursor.getString(columnIndex));
                        if (cursor.getInt(columnIndex) == 1) {
                            //Extract attendee
                            getAttendees(cursor.getInt(eventIdIndex));
                        }
                    } else {
                        manager.addTagWithValue(key, cursor.getString(columnIndex));
                    }
                }
            }
            manager.endTag(START_TAG);
        }

        private void getAttendees(int id) throws IOException {
            String projection[] = {CalendarContract.Attendees._ID, CalendarContract.Attendees.ATTENDEE_NAME,
                    CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
                    CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.ATTENDEE_STATUS};
            // Selects the attendees whose event ID matches.
            mAttendeesCursor = CalendarContract.Attendees.query(mContext.getContentResolver(), id, projection);
            if (mAttendeesCursor != null) {
                try {
                    // The finally block closes the cursor even when writing throws, and the
                    // IOException still propagates to doInBackground.
                    getData(ATTENDE_TAG, mAttendeesCursor, mAttendeesCursor.getColumnIndex(CalendarContract.Attendees._ID));
                } finally {
                    mAttendeesCursor.close();
                }
            }
        }

        private void getReminder(int id) throws IOException {
            String projection[] = {CalendarContract.Reminders._ID,
                    CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD};
            mRemindersCursor = CalendarContract.Reminders.query(mContext.getContentResolver(), id, projection);
            if (mRemindersCursor != null) {
                try {
                    getData(REMINDER_TAG, mRemindersCursor, mRemindersCursor.getColumnIndex(CalendarContract.Reminders._ID));
                } finally {
                    mRemindersCursor.close();
                }
            }
        }

        /**
         * Writes one newTag element per row, with the row's ID as its id attribute and each other
         * non-null column as a child tag. It stops early when the task is cancelled, leaving the
         * remaining rows unwritten.
         */
        private void getData(String newTag, Cursor cursor, int idIndex) throws IOException {
            if (cursor != null) {
                while (!isCancelled() && cursor.moveToNext()) {
                    manager.startTagWithAttribute(newTag, "id", cursor.getString(idIndex));
                    String[] columnNames = cursor.getColumnNames();
                    // Loop goes through all event data
                    for (String key : columnNames) {
                        int columnIndex = cursor.getColumnIndex(key);
                        if (columnIndex != idIndex && !cursor.isNull(columnIndex)) {
                            manager.addTagWithValue(key, cursor.getString(columnIndex));
                        }
                    }
                    manager.endTag(newTag);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Older platform versions call this no-argument form on cancellation.
            handleCancellation();
        }

        @Override
        protected void onCancelled(DataExtractorResult result) {
            // Newer versions call this form with the result; since it does not call super, the
            // default route into onCancelled() is skipped and handleCancellation runs only once.
            handleCancellation();
        }
    }
}
